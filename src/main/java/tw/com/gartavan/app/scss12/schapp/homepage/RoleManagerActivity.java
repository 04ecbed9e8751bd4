/*
 * Shows the signed-in account's cached roles as a list and lets the user switch to another one.
 * onCreate registers the screen with SchoolApp, then initComponents loads the session and account,
 * builds the toolbar and list, and turns each cached SchoolInfo into a JSONObject in roleList.
 * RoleAdapter binds each row by its "role" value ("sch", "par" or "std"), setting photo, class
 * text and a check mark on the current login. Tapping another role opens AccountRoleActivity with
 * that role's ca_index and school type and closes this screen. API callbacks either store a
 * paperless list and rebuild the roles, or send a follow-up paperless request.
 */
package tw.com.gartavan.app.scss12.schapp.homepage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import app.api.AppServerApi;

import app.callback.ApiCallback;

import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import app.data.AccountRepository;
import app.data.CourseCache;
import app.data.StudentStore;
import app.data.UserRoleCache;

import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.SchoolInfo;
import app.model.StudentInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.account.AccountRoleActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

import app.base.NetworkStatusActivity;

public class RoleManagerActivity extends NetworkStatusActivity implements ActionListener, ApiCallback {

    /**
     * Keeps only the text after the last dot of the class name, so "a.b.RoleManagerActivity"
     * becomes "RoleManagerActivity"; with no dot, lastIndexOf gives -1, the start index becomes 0
     * and the whole name is kept.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private RecyclerView recyclerView;
    private RoleAdapter adapter;
    private AccountData userInfo;
    /**
     * Holds one JSONObject per cached role, rebuilt by loadRoles; getItemCount and
     * onBindViewHolder read it directly, so it must be assigned before the list is laid out.
     */
    private List<JSONObject> roleList;
    private SchoolApp session;
    /**
     * Replaced by onPaperlessLoaded only when a getPaperless response has at least one element.
     */
    private List<JSONObject> paperlessList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_role_manager);
        initComponents();
    }

    /**
     * Order matters: session and userInfo must be set before loadRoles and binding read them, and
     * the adapter must exist before initRecyclerView attaches it; loadRoles runs last and notifies
     * the adapter once roleList is filled.
     */
    private void initComponents() {
        session = SchoolApp.getInstance();
        userInfo = AccountRepository.getInstance(this).getAccount();
        adapter = new RoleAdapter(this);
        initTopBar();
        initRecyclerView();
        initOptions();
        loadRoles();
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void initOptions() {
    }

    /**
     * Adds the toolbar fragment when the container is empty and replaces it when a fragment is
     * already there, so a recreated activity never ends up with two stacked toolbars.
     */
    private void initTopBar() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment topFragment = manager.findFragmentById(R.id.modeltopLayout);
        if (topFragment == null) {
            String title = "身分管理";
            transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            transaction.commit();
        } else {
            String title = "身分管理";
            transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
            transaction.commit();
        }
    }

    /**
     * Each call creates a new roleList rather than appending, so repeated calls never duplicate
     * rows; an empty cache gives an empty list. If a put throws, the half-filled object is still
     * added, and the adapter's has() checks fall back to empty strings for missing keys.
     */
    private void loadRoles() {

        roleList = new ArrayList<>();
        String loginCaIndex = userInfo.getCaIndex();
        List<SchoolInfo> list = UserRoleCache.getInstance(this).findAll();
        for (SchoolInfo schoolInfo : list) {

            JSONObject object = new JSONObject();
            try {
                object.put("idno", userInfo.getIdentity());
                object.put("posid", schoolInfo.getPosId());
                object.put("posname", schoolInfo.getPosname());
                object.put("ca_index", schoolInfo.getCaIndex());
                object.put("name", schoolInfo.getName());
                object.put("schno", schoolInfo.getSchno());
                object.put("schname", schoolInfo.getSchname());
                object.put("seyear", schoolInfo.getSeyear());
                object.put("sesem", schoolInfo.getSesem());
                object.put("school_type", schoolInfo.getSchoolType());
                object.put("role", schoolInfo.getRole());
                object.put("stdname", schoolInfo.getStdname());
                // Marks the role whose ca_index matches the logged-in account; the adapter
                // highlights that row and openRoleAccount ignores taps on it. A null deleteAccounts on
                // the account throws here.
                object.put("loginChk", loginCaIndex.equals(schoolInfo.getCaIndex()));

                object.put("isHeader", false);
                object.put("type", "role");
                object.put("stdid", schoolInfo.getStdid());
                object.put("userid", schoolInfo.getUserid());


                object.put("stdclsname",schoolInfo.getStdclsname());
                object.put("stdseatno",schoolInfo.getStdseatno());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            roleList.add(object);
        }

        AppLog.log(logTag, "list = " + roleList);
        // The whole list was replaced, so every row is redrawn rather than only changed positions.
        adapter.notifyDataSetChanged();
    }

    /**
     * An empty response returns early, keeping the earlier paperlessList and the current rows;
     * otherwise the elements are copied in order and the role rows are rebuilt.
     */
    private void onPaperlessLoaded(JSONArray response) throws JSONException {
        if (response.length() < 1) {
            return;
        }
        paperlessList = new ArrayList<>();
        for (int index = 0; index < response.length(); index++) {
            JSONObject info = response.getJSONObject(index);
            paperlessList.add(info);
        }
        loadRoles();
    }

    /**
     * Uses a single row layout for every role; the row's "role" value alone decides which fields
     * are shown.
     */
    public class RoleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        public RoleAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        class RoleViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout itemLayout;
            RoundedImageView picView;
            AlleTextView nameView;
            AlleTextView clsView;
            AlleTextView schView;
            ImageView checkIcon;

            RoleViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.layout);
                nameView = itemView.findViewById(R.id.nameText);
                clsView = itemView.findViewById(R.id.clsText);
                schView = itemView.findViewById(R.id.schText);
                picView = itemView.findViewById(R.id.picView);
                checkIcon = itemView.findViewById(R.id.icon);

                // getAdapterPosition is read at tap time, so the click follows the row's current
                // binding rather than the position the holder was created for.
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        try {
                            openRoleAccount(position);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.activity_role_manager_item, parent, false);
            return new RoleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject object = roleList.get(position);
            RoleViewHolder roleHolder = (RoleViewHolder) holder;
            try {

                String role = object.has("role") ? object.getString("role") : "";
                String schname = object.has("schname") ? object.getString("schname") : "";
                boolean loginChk = object.has("loginChk") && object.getBoolean("loginChk");

                // Both branches are needed because a recycled holder may still carry the selected
                // state and check icon of a previous row.
                if (loginChk) {
                    roleHolder.itemLayout.setSelected(true);
                    roleHolder.checkIcon.setVisibility(View.VISIBLE);
                } else {
                    roleHolder.itemLayout.setSelected(false);
                    roleHolder.checkIcon.setVisibility(View.GONE);
                }

                // The account name is the default; the "par" branch overwrites it with the
                // student's name followed by 家長.
                roleHolder.nameView.setText(userInfo.getName());
                roleHolder.schView.setText(schname);

                if (role.equals("sch")) {

                    String posname = object.has("posname") ? object.getString("posname") : "";
                    // The teacher photo id is read from "userid", which loadRoles copies from the
                    // cached role.
                    String teaid = object.has("userid") ? object.getString("userid") : "";
                    String schno = object.has("schno") ? object.getString("schno") : "";

                    roleHolder.clsView.setText(posname);
                    PersonalPhotoLoader.showTeacherPhoto(roleHolder.picView, schno, Integer.valueOf(teaid));
                } else if (role.equals("par")) {
                    String stdname = object.has("stdname") ? object.getString("stdname") : "";
                    String stdid = object.has("stdid") ? object.getString("stdid") : "";
                    String  stdclsname = object.optString("stdclsname");
                    String stdseatno = object.optString("stdseatno");
                    AppLog.log(logTag,"object = "+object);
                    // The student photo is shown only when StudentStore has a student matching
                    // both the id and the name.
                    if (StudentStore.getInstance(RoleManagerActivity.this).findByIdAndName(stdid, stdname) != null) {
                        Integer studId = Integer.valueOf(stdid);
                        String schno = userInfo.getSchno();
                        PersonalPhotoLoader.showStudentPhoto(roleHolder.picView, schno, studId);
                    }

                    // optString returns "" for a missing key, so class "301" and seat "12" give
                    // "301 12號", while both missing give " 號".
                    String clsInfo = String.format("%s %s號",stdclsname,stdseatno);
                    roleHolder.clsView.setText(clsInfo);

                    String name = String.format("%s家長", stdname);
                    roleHolder.nameView.setText(name);

                } else if (role.equals("std")) {

                    String idno = object.has("idno") ? object.getString("idno") : "";
                    StudentInfo student = StudentStore.getInstance(RoleManagerActivity.this).findByCardId(idno);
                    AppLog.log(logTag, "setTopData student = " + student);
                    if (student != null) {
                        String classId = student.getClassNo();
                        String schno = student.getGrade();
                        String seatno = student.getSeatNo();

                        // The CourseCache key is the grade followed by the class number, e.g.
                        // grade "3" and class "01" give "301"; the class line is set only when
                        // both the student and that class are found.
                        String classIdentity = schno.concat(classId);
                        BaseClassInfo classInfo = CourseCache.getInstance(RoleManagerActivity.this).findByName(classIdentity);
                        if (classInfo != null) {

                            String clsInfo = String.format("%s %s號",classInfo.getClassName(),seatno);
                            roleHolder.clsView.setText(clsInfo);
                        }
                    }
                    // The student-role photo uses the account's own user id and school number, not
                    // values from the row.
                    Integer studId = Integer.valueOf(userInfo.getUserid());
                    PersonalPhotoLoader.showStudentPhoto(roleHolder.picView, userInfo.getSchno(), studId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return roleList.size();
        }
    }

    /**
     * Reads the tapped row; ca_index falls back to the account's own value when the key is absent.
     */
    private void openRoleAccount(int position) throws JSONException {

        JSONObject object = roleList.get(position);

        boolean isLoginRole = object.has("loginChk") && object.getBoolean("loginChk");
        String schType = object.has("school_type") ? object.getString("school_type") : "";
        String seyear = object.has("seyear") ? object.getString("seyear") : "";
        String sesem = object.has("sesem") ? object.getString("sesem") : "";
        String caIndex = object.has("ca_index") ? object.getString("ca_index") : userInfo.getCaIndex();

        // the role already logged in needs no switch
        if (isLoginRole) {
            return;
        } else {
            if (session.isNetworkAvailable(this)) {
                // The account's ip is passed as targetUrl so AccountRoleActivity logs into the new
                // role against the same server.
                String targetUrl = userInfo.getIp();
                Intent intent = new Intent(this, AccountRoleActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("targetUrl", targetUrl);
                bundle.putString("ca_index", caIndex);
                bundle.putString("school_type", schType);
                bundle.putBoolean("changeRole", true);
                intent.putExtras(bundle);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so Back from the role switch
                // does not return to the old list.
                finish();
            } else {
                // Without a network the screen stays open and nothing is switched.
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject para) throws JSONException {

        AppLog.log(logTag, "ApiName = " + apiName + " para = " + response);
        switch (apiName) {
            case "getPaperless":
                onPaperlessLoaded(response);
                break;
            case "insertPaperless":
                // A successful insertPaperless leads straight to a new fetchPaperless request
                // through submitPaperless.
                submitPaperless();
                break;
        }
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {

        AppLog.log(logTag, "ApiName = " + apiName + " para = " + response);
        switch (apiName) {

        }

        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage(response.getString("message"))
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The student id sent is the linked student's id for a parent account and the account's own
     * user id otherwise, parsed to an int. A JSONException leaves insertContent empty, but the
     * request is still sent with the session's base URL and access token.
     */
    private void submitPaperless() {

        AppServerApi api = new AppServerApi(this);
        JSONObject insertContent = new JSONObject();
        try {
            if (userInfo.getRole().equals("par")) {
                insertContent.put("stdid", Integer.parseInt(userInfo.getParStdid()));
            } else {
                insertContent.put("stdid", Integer.parseInt(userInfo.getUserid()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        api.fetchPaperless(session.getTargetUrlBase(), insertContent, session.getAccessToken());
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        // Cancelling from the ActionListener closes this screen.
        finish();
    }

    @Override
    public void onReset2() {

    }
}
