/*
 * Lets a user choose a student for leave handling, either from a class roster or by a name search.
 * initData loads the "web-absent" mode, the account's own class and the search flag, then sends
 * the option request; its reply in onSuccess runs applyOptionConfig, which fills either the class
 * tag grid or the single class roster. Tapping a class calls showClassStudents, which swaps the
 * class panel for the student panel, while a search replaces stdList and shows it in a two-column
 * RecyclerView. The stdList field is shared: StudentAdapter reads it live, while each class roster
 * adapter keeps its own reference. Picking a student goes through openStudentScreen, and a
 * RESULT_OK from the leave form closes this screen with RESULT_OK too.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AbsentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.ModuleAuthStore;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.StudentInfo;

import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import com.zhy.view.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Lets a user pick a class and then a student, or search students by name, and opens the leave
 * screen for the chosen student. When the "web-absent" auth is "4" every cached class is listed;
 * otherwise only the account's own class is shown, and only when isClassTeacher() holds.
 */
public class StdLeaveSelectClsStdActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener {
    /**
     * App singleton; onCreate registers this activity with it.
     */
    private SchoolApp session;
    /**
     * Simple class name used as the log tag, taken after the last dot, e.g.
     * "a.b.StdLeaveSelectClsStdActivity" gives "StdLeaveSelectClsStdActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);
    private LinearLayout selectLayout,clsTitle;
    private RelativeLayout clsLayout,stdLayout;
    private ScrollView clsScrollLayout;
    private TagFlowLayout clsFlowLayout,stdFlowLayout;
    private LayoutInflater inflater;
    /**
     * Class list for the tag grid, built in showClassList and indexed by the grid's onSelected.
     */
    private List<BaseClassInfo> clsList;
    /**
     * Last list loaded, either a class roster from showClassStudents or search results from
     * loadStudents; StudentAdapter always reads whichever was assigned last.
     */
    private List<StudentInfo> stdList;
    private AlleTextView noDataText,clsNameText,stdNoDataText;
    /**
     * Account's own class, used only when absentMode is not "4"; may be null, which
     * applyOptionConfig checks.
     */
    private BaseClassInfo selectedCls;
    private AccountData accountData;
    private ImageView backBtn;
    /**
     * Replaced in loadAbsentConfig before any code compares it; "4" lists all classes and lets
     * back return from a roster to the class grid.
     */
    private String absentMode="1";
    private EditText searchText;
    private ImageView searchBtn;
    private RecyclerView searchRecyclerView;
    /**
     * Read from the "is_search" extra, default false; picks the screen openStudentScreen opens.
     */
    private boolean isSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.registerActivity(this);
        setContentView(R.layout.models_absent_tea_select_std_list);
        initData();
    }


    /**
     * The order matters: absentMode and isSearch are set before requestOptions, whose reply reads
     * them, and bindViews runs before bindListeners and before any reply can touch the view
     * fields.
     */
    private void initData(){
        accountData = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);
        // May be null; applyOptionConfig then shows the notice instead of a roster.
        selectedCls = AccountRepository.getInstance(this).getClassInfo(this);
       loadAbsentConfig();
        readSearchFlag();
        setupToolbar("學生請假");
        bindViews();
        bindListeners();
        requestOptions();
    }


    private void readSearchFlag(){
        Intent intent = getIntent();
        isSearch = intent.getBooleanExtra("is_search",false);
    }

    /**
     * Both targets get the student id as "stdid". Search mode opens AbsentStdMainActivity without
     * waiting for a result; otherwise StdLeaveApplyActivity is started for result with request
     * code 23837, which onActivityResult matches.
     */
    private void openStudentScreen(StudentInfo std){
        if(isSearch){
            Intent intent = new Intent(this,AbsentStdMainActivity.class);
            intent.putExtra("stdid",std.getStdId());
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, StdLeaveApplyActivity.class);
            intent.putExtra("stdid", std.getStdId());
            startActivityForResult(intent,23837);
        }
    }


    /**
     * Maps a class year code to a tag background; codes pair up ("2"/"8", "3"/"9", "4"/"10",
     * "5"/"11", "6"/"12") to share a colour, and any other code keeps the pink default, e.g. "9"
     * gives orange and "7" gives pink. The code must not be null, since a String switch calls
     * hashCode on it.
     */
    private int statusBackground(String status) {
        int resid = R.drawable.pub_btn_pink_press2;
        switch (status) {
            case "2":
            case "8": {
                resid = R.drawable.pub_btn_purple_press3;
                break;
            }
            case "3":
            case "9": {
                resid = R.drawable.pub_btn_orange_press2;
                break;
            }
            case "4":
            case "10": {
                resid = R.drawable.pub_btn_lightblue_press;
                break;
            }
            case "5":
            case "11": {
                resid = R.drawable.pub_btn_lightgreen_press;
                break;
            }
            case "6":
            case "12": {
                resid = R.drawable.pub_btn_blue_press3;
                break;
            }
        }
        return resid;
    }


    /**
     * Maps the student's sex code to a roster tag background: "0" red, "1" blue, anything else
     * pink. Like statusBackground, a null code throws.
     */
    private int stateBackground(String state) {
        int backgrount =R.drawable.pub_btn_pink_press2;
        switch(state){
            case "0": {
                backgrount = R.drawable.pub_btn_red_press3;
                break;
            }
            case "1": {
                backgrount = R.drawable.pub_btn_blue_press4;
                break;
            }
       }
       return backgrount;
    }



    /**
     * The branch depends only on absentMode and the account, both read before the request was
     * sent; the reply only decides when this runs.
     */
    private void applyOptionConfig(JSONObject data){
        JSONObject config = data.optJSONObject("config");
        JSONObject rollcallConfig = data.optJSONObject("rollcallconfig");
        JSONObject sysConfig = data.optJSONObject("sysconfig");
        if(absentMode.equals("4")){
            showClassList();
        } else {
            // Without mode "4" only the account's own class is offered, and only to a class
            // teacher; clsTitle is hidden since there is no class grid to go back to.
            if(selectedCls != null && AccountRepository.getInstance(this).isClassTeacher()){
                clsTitle.setVisibility(View.GONE);
                showClassStudents(selectedCls);
            } else {
                // With no class or no class-teacher role, only this notice appears and neither
                // panel is filled.
                new AlertDialog.Builder(this).setTitle(R.string.notice)
                        .setMessage("本功能開放對象：「學生出缺席」之管理權、編輯權班級導師，謝謝。")
                .setPositiveButton(R.string.confirm,null).show();
            }
        }
    }

    private void loadAbsentConfig(){
        // Stored as the raw string returned for the "web-absent" key; later code only compares it
        // with "4".
        absentMode = ModuleAuthStore.getInstance(this).getAuth("web-absent");
    }

    private void showClassList(){
        // Copied into a fresh ArrayList, so the adapter and clsList never share the list object
        // getAll returned.
        List<BaseClassInfo> temp = CourseCache.getInstance(this).getAll();
        clsList = new ArrayList<>();
        clsList.addAll(temp);
        // The no-data text is only hidden here, never shown again, so with an empty cache it keeps
        // whatever visibility the layout gives it.
        if(clsList.size() >0){
            noDataText.setVisibility(View.GONE);
        }
        clsFlowLayout.setAdapter(new TagAdapter<BaseClassInfo>(clsList) {
            @Override
            public View getView(FlowLayout parent, int position, BaseClassInfo classInfo) {
                View itemView = inflater.inflate(R.layout.models_absent_tea_select_cls_item,parent,false);
                LinearLayout layout = (LinearLayout) itemView.findViewById(R.id.layout);
                AlleTextView text = (AlleTextView) itemView.findViewById(com.youth.banner.R.id.text);
                text.setText(classInfo.getClassName());
                // Tag colour comes from the class year code through statusBackground.
                int resid=statusBackground(classInfo.getYear());
                layout.setBackgroundResource(resid);
                return itemView;
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                // The position indexes clsList, the same list handed to the adapter.
                BaseClassInfo cls = clsList.get(position);
                showClassStudents(cls);
            }
        });
    }

    /**
     * Swaps the class panel for the student panel and colours the heading like the class tag. The
     * roster key comes from the class id: first character as deptid, next two as clstypeid, e.g.
     * "123xx" gives "1" and "23". A class id shorter than three characters makes substring throw.
     */
    private void showClassStudents(BaseClassInfo cls){
        clsLayout.setVisibility(View.GONE);
        stdLayout.setVisibility(View.VISIBLE);
        clsNameText.setText(cls.getClassName());
        int resid = statusBackground(cls.getYear());
        clsNameText.setBackgroundResource(resid);
        String clsid = cls.getClassId();
        String deptid = clsid.substring(0,1);
        String clstypeid = clsid.substring(1,3);
        StudentStore store = StudentStore.getInstance(this);
        // This replaces the stdList field, which is shared with search results. The class adapter
        // keeps its own reference, so a later search does not change what it indexes.
        stdList = store.listByNames(deptid,clstypeid);
        final List<StudentInfo> clsStdList = stdList;
        stdFlowLayout.setAdapter(new TagAdapter<StudentInfo>(stdList) {

            @Override
            public View getView(FlowLayout parent, int position, StudentInfo std) {
                View itemView = inflater.inflate(R.layout.models_absent_tea_select_cls_item,parent,false);
                LinearLayout layout = (LinearLayout) itemView.findViewById(R.id.layout);
                AlleTextView text = (AlleTextView) itemView.findViewById(com.youth.banner.R.id.text);
                // Tag label is seat number then name, e.g. seat "05" and name "Lin" give "05 Lin".
                text.setText(String.format("%s %s",std.getSeatNo(),std.getName()));
                int resid=stateBackground(std.getSex());
                layout.setBackgroundResource(resid);
                return itemView;
            }


            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
               // Indexes the captured roster, so a search that replaces stdList afterwards cannot
               // shift which student a roster tag opens.
               StudentInfo std = clsStdList.get(position);
               openStudentScreen(std);
            }
        });
        // Toggled both ways, so switching to an empty class shows the no-data text again.
        if(stdList.size()>0){
            stdNoDataText.setVisibility(View.GONE);
        } else {
            stdNoDataText.setVisibility(View.VISIBLE);
        }

    }

    private void bindViews() {
        selectLayout = findViewById(R.id.selectLayout);
        clsLayout = findViewById(R.id.clsLayout);
        noDataText = findViewById(R.id.nodata);
        clsFlowLayout = findViewById(R.id.clsflowLayout);
        clsScrollLayout = findViewById(R.id.clsScrollLayout);
        stdLayout = findViewById(R.id.stdLayout);
        stdFlowLayout = findViewById(R.id.stdflowLayout);
        stdNoDataText = findViewById(R.id.stdnodata);
        backBtn = findViewById(R.id.backBtn);
        clsNameText = findViewById(R.id.clsnameText);
        clsTitle = findViewById(R.id.clsTitle);
        searchText = findViewById(R.id.searchText);
        searchRecyclerView = findViewById(R.id.searchRecyclerView);
        searchBtn = findViewById(R.id.searchBtn);
    }

    private void bindListeners() {
        // Only re-shows the class panel; stdLayout stays visible, unlike onCancel, which also
        // hides it.
        backBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                clsLayout.setVisibility(View.VISIBLE);
            }
        });

        clsNameText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Tapping the class heading acts exactly as the back button.
                backBtn.performClick();
            }
        });

        searchText.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s,int start,int count,int after){

            }

            @Override
            public void onTextChanged(CharSequence s,int start,int before,int count){
                // Clearing the field returns to the class scroll view and hides the search
                // results; it does not re-run a search or reset noDataText.
                if(s.length() <1){
                    clsScrollLayout.setVisibility(View.VISIBLE);
                    searchRecyclerView.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable s){

            }
        });

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v,int actionId,KeyEvent event){
                // Only the IME search action runs a search; returning false leaves the event
                // unconsumed, so the editor's default handling still runs.
                if(actionId==EditorInfo.IME_ACTION_SEARCH){
                    loadStudents(searchText.getText().toString());
                }
                return false;
            }
        });
        searchBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                loadStudents(searchText.getText().toString());
            }
        });

    }

    /**
     * An empty query skips the store and yields an empty list. Each call replaces stdList and
     * installs a new two-column layout manager and adapter, then hides the class view and shows
     * the results, with noDataText reflecting whether anything matched.
     */
    private void loadStudents(String searchStr){
        if(searchStr.length()>0){
            stdList = StudentStore.getInstance(this).searchByName(searchStr);
        } else {
            stdList = new ArrayList<>();
        }
        GridLayoutManager mLayoutManager = new GridLayoutManager(this,2);
        searchRecyclerView.setLayoutManager(mLayoutManager);
        StudentAdapter adapter = new StudentAdapter(this);
        searchRecyclerView.setAdapter(adapter);
        if(stdList.size()>0){
            noDataText.setVisibility(View.GONE);
        } else {
            noDataText.setVisibility(View.VISIBLE);
        }
        clsScrollLayout.setVisibility(View.GONE);
        searchRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Holds no list of its own: the item count, binding and clicks all read the activity's stdList
     * at call time, so reassigning stdList changes what it indexes.
     */
    public class StudentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private final LayoutInflater inflater;
        private final Context context;


        public StudentAdapter(Context context){
            inflater = LayoutInflater.from(context);
            this.context = context;
        }


        @Override
        public int getItemCount(){
            return stdList.size();
        }



        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,int position){
            int viewtype = getItemViewType(position);
            StudentInfo std = stdList.get(position);
            StudentViewHolder viewHolder;
            viewHolder = (StudentViewHolder) holder;
            String state = std.getSex();
            StringBuffer nameBuf = new StringBuffer();
            // Label is grade, class and seat with their units, then the name, e.g. grade "3",
            // class "2", seat "15", name "Lin" give "3年2班 15號 Lin".
            nameBuf.append(std.getGrade()).append("年").append(std.getClassNo()).append("班");
            nameBuf.append(" ").append(std.getSeatNo()).append("號");
            nameBuf.append(" ").append(std.getName());
            viewHolder.titleText.setText(nameBuf.toString());
            // Only "1" gets blue; every other sex code gets red, unlike stateBackground, where
            // codes other than "0" and "1" get pink.
            if (state.equals("1")) {
                viewHolder.layout.setBackgroundResource(R.drawable.pub_bg_blue);
            } else {
                viewHolder.layout.setBackgroundResource(R.drawable.pub_bg_red3);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,int viewType){
            RecyclerView.ViewHolder holder;
            switch(viewType){
                // Only one view type exists, so every row uses the same item layout.
                default: {
                    View itemView = inflater.inflate(R.layout.models_std_leave_std_list_item, parent, false);
                    holder = new StudentViewHolder(itemView);
                    break;
                }
            }
            return holder;
        }

        class StudentViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView titleText;

            StudentViewHolder(View itemView){
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                titleText = itemView.findViewById(R.id.titleText);
                layout.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        // getAdapterPosition returns -1 when the row is no longer bound to an
                        // adapter position, so such taps are ignored instead of indexing stdList
                        // with -1.
                        if (getAdapterPosition() < 0) return;
                        StudentInfo std = stdList.get(getAdapterPosition());
                        openStudentScreen(std);
                    }
                });
            }


        }


    }

    /**
     * Adds the toolbar when the container is empty and replaces it otherwise, so repeated calls
     * never stack two fragments. commitAllowingStateLoss lets the commit go through even after
     * state has been saved.
     */
    private void setupToolbar(String title) {
            FragmentManager fragmentManager =  this.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if( fragmentManager.findFragmentById(R.id.modeltopLayout) == null){
                fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
                fragmentTransaction.commitAllowingStateLoss();
            }

    }


    /**
     * Shows only the text after the first colon, e.g. "E01:Token expired" shows "Token expired";
     * with no colon indexOf gives -1 and substring(0) keeps the whole message. Any exception, such
     * as a null error, is printed and no dialog appears.
     */
    @Override
    public void onFailure(JSONObject error,String apiName) {
          try {
              String message ;
              if(error.has("message")){
                  message = error.getString("message");
              } else {
                  message = getString(R.string.unkoown_error);
              }
                int pos = message.indexOf(":");
                String formatMsg = message.substring(pos+1);
                new AlertDialog.Builder(this).setTitle(R.string.error)
                        .setMessage(formatMsg).setPositiveButton(R.string.confirm, null).show();
          }catch(Exception e){
              e.printStackTrace();
          }
    }

    @Override
    public void onSuccess(JSONArray content, String apiName, JSONObject msg) {
        // Only "getoption" is handled; other API names are logged and ignored.
        AppLog.log(tag, "ApiName = " + apiName + " para = " + content);
        switch (apiName) {
            case "getoption":{
                applyOptionConfig(msg);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Matches the request code from openStudentScreen; an OK from the leave form is passed up
        // and this screen closes, while any other result keeps it open.
        if(requestCode==23837 && resultCode== RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * If building or sending the request throws, the exception is printed; when that happens
     * before getOption is called, no reply arrives, applyOptionConfig never runs and the screen
     * stays empty.
     */
    protected void requestOptions(){
        try{
            JSONObject paras = new JSONObject();
            // The school year and semester come from the signed-in account read in initData. The
            // response arrives in onSuccess as "getoption".
            paras.put("basyear","1");
            paras.put("seyear",accountData.getSeyear());
            paras.put("sesem",accountData.getSesem());
            AbsentApi apis = new AbsentApi(this);
            String baseUrl = SchoolApp.getInstance().getTargetUrlBase();
            apis.getOption(baseUrl,paras, SchoolApp.getInstance().getAccessToken());
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onConfirm() {

    }

    /**
     * Back handling shared by the toolbar, onReset2 and the hardware key: in mode "4" with a
     * roster showing, it steps back to the class grid; in every other case it closes the screen.
     */
    @Override
    public void onCancel() {
        if(absentMode.equals("4") && stdLayout.getVisibility()== View.VISIBLE){
            clsLayout.setVisibility(View.VISIBLE);
            stdLayout.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    @Override
    public void onReset2(){
        onCancel();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled, not key repeats; returning true consumes it so the
        // default back action does not also finish the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onTagSelected(int position) {
      if(position == 0) {
          selectLayout.setVisibility(View.VISIBLE);
          clsLayout.setVisibility(View.VISIBLE);
      } else if(position == 1){
          selectLayout.setVisibility(View.GONE);
      }
    }
}
