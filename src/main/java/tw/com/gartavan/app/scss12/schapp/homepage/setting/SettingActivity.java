/*
 * Shows the settings screen: a header greeting the account holder in a colour chosen by role, a
 * version note, a support line and a RecyclerView whose rows depend on role, permissions and the
 * package name the app runs as. Tapping a row dispatches on its displayed title to open another
 * screen, open customer service or start account deletion. Deletion is a chain of callbacks: the
 * confirmed request ends in onSuccess("delAccount"), then handleDeleteResult queries program
 * authority, and onSuccess("getProgauth_web") passes it to handleProgAuth, which either switches
 * to a remaining sch or sol role or logs out. Logout revokes the token, unregisters the device,
 * clears local lock data, the key store entry, the agency flags and the session, then relaunches
 * the app. The items list is shared by the adapter and the click handler, so each title is both
 * label and dispatch key.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AppServerApi;
import app.api.AppServiceApi;
import app.base.NetworkStatusActivity;
import app.base.ScreenSaveUtil;
import app.callback.ApiCallback;
import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.data.UserRoleCache;
import app.model.AccountData;
import app.model.SchoolInfo;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import support.CustomerServiceHelper;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.account.AccountParentNewRelActivity;
import tw.com.gartavan.app.scss12.schapp.account.AccountRoleActivity;
import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;
import tw.com.gartavan.app.scss12.schapp.account.RoleUtils;
import tw.com.gartavan.app.scss12.schapp.account.hualien.AccountParentNewRelNewStyleActivity;
import tw.com.gartavan.app.scss12.schapp.account.newtaipei.AccountParentNewRelNewActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.CardManagerActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.DeviceManagerActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.MaintainAnnounceActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.RoleManagerActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.StdLeaveSettingActivity;
import tw.com.gartavan.app.scss12.schapp.models.payeasy.PayeasySettingActivity;
import tw.com.gartavan.app.scss12.schapp.screen_save.ScreenSaveSettingActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

public class SettingActivity extends NetworkStatusActivity implements ApiCallback {

    /**
     * Keeps only the part after the last dot of the class name, e.g. "a.b.SettingActivity" becomes
     * "SettingActivity"; with no dot, lastIndexOf gives -1 and substring(0) keeps the whole name.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AlleTextView logoutBtn;
    private SchoolApp session;
    /**
     * Each row is a JSONObject holding one "title" key. buildSettingItems replaces this list and
     * then attaches a fresh adapter, because the adapter reads the outer field by position on
     * every bind and click.
     */
    private ArrayList<JSONObject> items = new ArrayList<JSONObject>();
    private RecyclerView settingList;
    private AccountData accountData;
    private LayoutInflater inflater;
    /**
     * Created only in requestDeleteAccount; onSuccess and onFailure dismiss it inside try blocks,
     * which absorb the exception when a callback arrives without a dialog having been made.
     */
    private ProgressDialog progressDialog;
    private AlleTextView versionText;
    /**
     * Filled from the launching intent's "versionTitle" and "versionContent" extras in initData;
     * getStringExtra gives null when the caller sent none.
     */
    private String versionTitle;
    private String versionContent;
    private AlleTextView nameText;
    private ImageView lastPageImage;
    private RelativeLayout topLayout;
    private AlleTextView telText;
    private AlleTextView phoneText;

    /**
     * Has a single view type: every row inflates settings_group_item and shows only its title, and
     * all behaviour lives in the row click listener.
     */
    public class SettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        class GroupViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText;
            RelativeLayout rowLayout;

            GroupViewHolder(View view) {
                super(view);

                titleText = view.findViewById(R.id.titleText);
                rowLayout = view.findViewById(R.id.layout);

                rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // getAdapterPosition returns -1 while a holder is detached or the data
                        // changed before the next layout, so this guard keeps items.get from being
                        // called with a negative index.
                        if ( getAdapterPosition() < 0)
                            return;

                        JSONObject item;
                        
                        try {
                            item = items.get(getAdapterPosition());
                            String title = item.optString("title");

                            // Matching is on the exact displayed text, so a title passed to
                            // addItem and its case label must stay identical; a mismatch falls to
                            // the default branch and the tap does nothing.
                            switch (title) {

                                case "切換身分":
                                    startActivity(new Intent(SettingActivity.this, RoleManagerActivity.class));
                                    break;
                                case "裝置管理":
                                     startActivity(new Intent(SettingActivity.this, DeviceManagerActivity.class));
                                    break;
                                case "自訂首頁卡片":
                                    startActivityForResult(new Intent(SettingActivity.this, CardManagerActivity.class), 912);
                                    break;
                                case "客服詢問":
                                    new CustomerServiceHelper().open(SettingActivity.this);
                                     break;
                                case "家長簽章密碼":
                                     startActivity(new Intent(SettingActivity.this, StdLeaveSettingActivity.class));
                                     break;
                                case "密碼鎖定":
                                     startActivity(new Intent(SettingActivity.this, ScreenSaveSettingActivity.class));
                                     break;
                                case "QRCode驗證":
                                    // The QR screen opens only when checkCameraPermission returns
                                    // true; otherwise this tap ends here without opening anything.
                                    if(ImageTools.checkCameraPermission(SettingActivity.this))
                                         startActivity(new Intent(SettingActivity.this, QrcodeCheckActivity.class));
                                     break;
                                case "手機條碼載具":
                                    startActivity(new Intent(SettingActivity.this, PayeasySettingActivity.class));
                                    break;
                                case "新增子女":
                                    openAddChild();

                                    break;

                                // Both account-cancel titles share one handler;
                                // showBindAccountDialog picks the wording itself from the current
                                // role.
                                case "註銷家長帳號":
                                case "註銷民眾帳號":
                                     showBindAccountDialog();
                                     break;
                                // This fixed title replaces the app-name title for two package
                                // names in buildSettingItems, so it needs its own label.
                                case "School+公告":
                                    startActivity(new Intent(SettingActivity.this, MaintainAnnounceActivity.class));
                                    break;
                                default:
                                     // The announcement title depends on the app_name resource, so
                                     // it cannot be a constant case label; it is built the same
                                     // way as announceTitle in buildSettingItems.
                                     if (title.equals(getString(R.string.app_name).concat("公告"))) {
                                         startActivity(new Intent(SettingActivity.this, MaintainAnnounceActivity.class));

                                     }
                                     break;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }

        /**
         * The context is used only to obtain the inflater; row data always comes from the
         * enclosing activity's items field.
         */
        public SettingAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view;

            view = inflater.inflate(R.layout.settings_group_item, parent, false);
            return new GroupViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            JSONObject item;
            GroupViewHolder groupHolder;

            item = items.get(position);

            groupHolder = (GroupViewHolder) holder;
            // optString returns an empty string when "title" is absent, so a malformed row shows
            // blank text rather than throwing.
            final String title = item.optString("title");
            groupHolder.titleText.setText(title);

        }


    }

    /**
     * Rows appear in the order this is called, which fixes the on-screen order of the settings
     * list.
     */
    private void addItem(String title) {

        JSONObject obj = new JSONObject();
        try {
            obj.put("title",title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        items.add(obj);
    }



    /**
     * Role "crd" gets one message and every other role the parent-account message; Confirm calls
     * requestDeleteAccount, while the neutral Cancel button has no listener and just closes the
     * dialog.
     */
    private void showBindAccountDialog() {
        String message = "";

        if (accountData.getRole().equals("crd")) {
            message = "確定要註銷民眾帳號嗎？\n\n民眾帳號註銷後，經重新註冊後可使用";
        }else{
            message = "確定要註銷家長帳號嗎？\n\n1-家長帳號註銷後，經重新註冊後可使用\n2-若您同時是擁有教師身份，此功能僅會註銷家長帳號，教師帳號不受影響";
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.notice)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestDeleteAccount();
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .show();
    }



    private void handleDeleteResult(JSONArray resData, JSONObject para) throws JSONException{

        // Success needs at least one row whose first element has "value" of 1 or more; optInt
        // gives 0 for a missing or non-numeric value, so [] or [{"value":0}] shows the failure
        // dialog, while [{"value":1}] goes on to queryAccountByCa.
        if (resData.length() > 0 && resData.getJSONObject(0).optInt("value") >= 1) {
            queryAccountByCa();

        }else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("帳號註銷失敗")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }
    }

    /**
     * Runs once from onCreate after setContentView. accountData must be loaded and findViews must
     * run before buildSettingItems, because that method reads the role and attaches the adapter to
     * settingList.
     */
    private void initData() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);

        findViews();
        setListeners();
        buildSettingItems();

        String nameString = String.format("Hello %s",accountData.getName());
        nameText.setText(nameString);


        String msg = String.format("目前版本 %s\n為提供順暢的使用體驗，敬請使用Android 7.0版以上版本",session.getVersionName());
        versionText.setText(msg);


        Intent it = getIntent();

        versionTitle = it.getStringExtra("versionTitle");
        versionContent   = it.getStringExtra("versionContent");

        // Picks the header colour from SchoolApp.colorPalette by role: "sch" and "sol" share index
        // 0, and any role not listed falls to index 5. Color.parseColor throws
        // IllegalArgumentException if a palette entry is not a valid colour string.
        switch (accountData.getRole()) {
            case "std":
                topLayout.setBackgroundColor(Color.parseColor(SchoolApp.colorPalette[2]));
                break;
            case "par":
                topLayout.setBackgroundColor(Color.parseColor(SchoolApp.colorPalette[1]));
                break;
            case "crd":
                topLayout.setBackgroundColor(Color.parseColor(SchoolApp.colorPalette[3]));
                break;
            case "tourist":
                topLayout.setBackgroundColor(Color.parseColor(SchoolApp.colorPalette[4]));
                break;
            case "sch":
            case "sol":
                topLayout.setBackgroundColor(Color.parseColor(SchoolApp.colorPalette[0]));
                break;
            default:
                topLayout.setBackgroundColor(Color.parseColor(SchoolApp.colorPalette[5]));
        }

        // The support extension and phone line differ for one package name; for all others only
        // the extension text is changed and phoneText keeps its layout value.
        if(getPackageName().equals("tw.com.ischool.ntpc")){

            telText.setText("#552");
            phoneText.setText("客服電話 (02)5550-0100");
        }else{

            telText.setText("#60");
        }
    }

    /**
     * disableAccessToken and unregisterDevice read the token, device id and target URLs from the
     * session when they are called, so both must run before clearSession wipes those values.
     */
    private void logout() {

        disableAccessToken();
        unregisterDevice();
        ScreenSaveUtil.clearScreenSaveSettings(this);


        try {
            // Loads the platform key store and deletes the "ALLE" entry; because the agency
            // preference reset shares this try block, an exception from the key store also skips
            // that reset.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry("ALLE");


            // 清除代理人
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("is_agency", false);
            editor.putString("agency_time", "");

            editor.apply();


        } catch (Exception e) {
            e.printStackTrace();
        }


        // Clears the in-memory session before restartApp relaunches the app from its launch
        // screen.
        SchoolApp.getInstance().clearSession();
        restartApp();
    }



    /**
     * Passes the account's server address as "targetUrl" with the chosen school's ca_index and
     * school_type; "changeRole" set to true tells AccountRoleActivity to handle a role change.
     */
    private void openRoleSwitch(SchoolInfo selected) {

        Intent it = new Intent(SettingActivity.this, AccountRoleActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("targetUrl", accountData.getIp());
        bundle.putString("ca_index", selected.getCaIndex());
        bundle.putString("school_type", selected.getSchoolType());
        bundle.putBoolean("changeRole", true);

        it.putExtras(bundle);
        startActivity(it);
    }


    private void findViews() {
        settingList = findViewById(R.id.settingRecyclerView);
        settingList.setLayoutManager(new LinearLayoutManager(this));

        nameText = findViewById(R.id.settingNameText);
        logoutBtn = findViewById(R.id.logoutBtn);
        versionText = findViewById(R.id.versionText);
        lastPageImage = findViewById(R.id.img_lastpage);
        topLayout= findViewById(R.id.relative_top);
        telText= findViewById(R.id.tv_tel_sub);
        phoneText= findViewById(R.id.phoneText);

    }

    /**
     * Logout runs only after the user confirms the dialog; the back image simply finishes this
     * screen.
     */
    private void setListeners() {
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(SettingActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage("確認登出?")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                logout();
                            }
                        })
                        .setNeutralButton(R.string.cancel, null)
                        .show();
            }
        });

        lastPageImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * With an empty result the user is logged out. Otherwise the first object's "roles" are
     * filtered, cached under the account's name and identity, and the cached schools are scanned
     * for the first role "sch" or "sol". For example, cached roles [par, sch] open the role switch
     * for the sch entry, while [par] alone logs out. A missing "roles" key makes getJSONArray
     * throw JSONException to the caller.
     */
    private void handleProgAuth(JSONArray resData) throws JSONException {
        if(resData.length() < 1) {
            logout();
            return;
        }
        SchoolInfo school = null;
        boolean needLogout = true;
        JSONArray userRoles;
        JSONObject allData = resData.getJSONObject(0);

        userRoles = RoleUtils.filterRoles(this,allData.getJSONArray("roles"));
        UserRoleCache.getInstance(this).saveRoles(userRoles, accountData.getName(), accountData.getIdentity());


        List<SchoolInfo> schools = UserRoleCache.getInstance(this).findAll();
        for(int i = 0; i < schools.size(); i++) {
            school = schools.get(i);

            if(school.getRole().equals("sch")
                ||school.getRole().equals("sol")) {
                needLogout = false;
                break;
            }
        }

        // school may still hold the last scanned entry when nothing matched, so needLogout alone
        // decides the branch, and openRoleSwitch only ever receives a matching sch or sol entry.
        if(needLogout) {
            logout();
        }else {
            openRoleSwitch(school);
        }
    }

    /**
     * Builds rows in a fixed order. For example, role "par" with both "par_reg" and "screen_saver"
     * permissions under a package not named here gives: 新增子女, 裝置管理, 自訂首頁卡片, the app-name
     * announcement, 密碼鎖定, 家長簽章密碼, 手機條碼載具, 註銷家長帳號. Role "std" gets no cancel row and "crd" gets no
     * card row.
     */
    private void buildSettingItems() {

        items = new ArrayList<>();

        if(SchoolApp.getInstance().getPermissions().containsKey("par_reg")) {
            if(accountData.getRole().equals("sch")
                ||accountData.getRole().equals("par")
                ||accountData.getRole().equals("sol")) {
                addItem("新增子女");
            }
        }

        addItem("裝置管理");

        if(!accountData.getRole().equals("crd")){
            addItem("自訂首頁卡片");
        }

        if(getPackageName().equals("tw.com.ischool.ntpc")){
            addItem("客服詢問");
        }

        // The default title is app_name plus "公告"; the click handler's default branch builds the
        // same string, so the two must change together.
        String announceTitle = getString(R.string.app_name).concat("公告");
        if(getPackageName().equals("tw.com.gartavan.app.scss12.schapp")
            || getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp")){
            announceTitle = "School+公告";
        }
        addItem(announceTitle);

        if(SchoolApp.getInstance().getPermissions().containsKey("screen_saver")) {
            addItem("密碼鎖定");
        }


        if(accountData.getRole().equals("par")) {
            addItem("家長簽章密碼");
            addItem("手機條碼載具");
        }

        if(!accountData.getRole().equals("std")){
            if (accountData.getRole().equals("crd")) {
                addItem("註銷民眾帳號");
            }else {
                addItem("註銷家長帳號");
            }

        }

        // A new adapter is attached on every rebuild because items was reassigned above.
        SettingAdapter settingAdapter = new SettingAdapter(this);
        settingList.setAdapter(settingAdapter);

        String msg = String.format("目前版本 %s\n為提供順暢的使用體驗，敬請使用Android 7.0版以上版本",session.getVersionName());
        versionText.setText(msg);
    }

    /**
     * Chooses the add-child screen by package name: a default screen, a new-style screen for two
     * packages, and a third class set with setClass for one other package. Each receives the
     * account's school number and name as "schno" and "schname".
     */
    private void openAddChild() {
        Intent it = new Intent(SettingActivity.this, AccountParentNewRelActivity.class);
        if(getPackageName().equals("tw.com.gartavan.app.scss12.kinmenschapp")
            || getPackageName().equals("tw.com.gartavan.app.scss12.hualienschapp")){

            it = new Intent(SettingActivity.this, AccountParentNewRelNewStyleActivity.class);
        }

        if(getPackageName().equals("tw.com.ischool.ntpc") ){

            it.setClass(SettingActivity.this, AccountParentNewRelNewActivity.class);
        }
        it.putExtra("schno", accountData.getSchno());
        it.putExtra("schname", accountData.getSchname());

        startActivity(it);
    }



    /**
     * Shows the progress dialog before sending an empty parameter object with the session access
     * token; the reply comes back through onSuccess as "delAccount" or through onFailure.
     */
    private void requestDeleteAccount() {

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject para = new JSONObject();
        new AppServerApi(SettingActivity.this).deleteAccount(session.getTargetUrlBase(), para, session.getAccessToken());
    }

    /**
     * Sent to the fixed target URL base, while "domain" carries the current target base; the token
     * and identity come from accountData rather than from the session.
     */
    private void unregisterDevice() {
        JSONObject para = new JSONObject();

        try {
            para.put("appid", session.getAppId());
            para.put("deviceid", session.getDeviceId());
            para.put("domain", session.getTargetUrlBase());
            para.put("access_token", accountData.getAccessToken());
            para.put("idno", accountData.getIdentity());
            para.put("version_id", getString(R.string.maintain_version_id));

        } catch (JSONException e) {
            e.printStackTrace();
        }


        new AppServerApi(this).deleteUserDevice(session.getFixedTargetUrlBase(), para);
    }

    /**
     * Asks for authority data with method "getByCa"; the reply is handled in onSuccess under
     * apiName "getProgauth_web", or in onFailure, which logs the user out.
     */
    private void queryAccountByCa() {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getByCa");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new AppServiceApi(this).getProgauthWeb(SchoolApp.getInstance().getTargetUrlBase(), para, SchoolApp.getInstance().getAccessToken());
    }



    /**
     * The token being disabled is sent both in the body and as the call's authorising token.
     */
    private void disableAccessToken() {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "disableAccessToken");
            para.put("access_token",  session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new AppServiceApi(this).updateToken(session.getTargetUrlBase(), para, session.getAccessToken());
    }


    /**
     * Starts the package's launch intent with FLAG_ACTIVITY_CLEAR_TOP, then finishAllAndExit
     * closes the activities registered with SchoolApp, this one included from onCreate.
     */
    public void restartApp(){
        Context context = getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        if (intent != null ){
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
        session.finishAllAndExit();

    }

    @Override
    public void onFailure(JSONObject para, String apiName) {
        try {
            // A failure on "getProgauth" or "getProgauth_web" logs the user out without showing an
            // error; every other API failure shows the server message.
            if(apiName.equals("getProgauth") || apiName.equals("getProgauth_web")) {
                logout();
            }else {
                String message;

                if(para.has("message")) {
                    message = para.getString("message");
                }else {
                    message = getString(R.string.unkoown_error);
                }

                // Drops everything up to and including the first colon, e.g. "E01:Token expired"
                // becomes "Token expired"; with no colon indexOf gives -1 and the whole message is
                // kept.
                message = message.substring(message.indexOf(":") + 1);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(message)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting2);
        // Registering lets SchoolApp.finishAllAndExit close this screen when the app restarts
        // after logout.
        SchoolApp.getInstance().registerActivity(this);

        initData();
    }


    @Override
    public void onSuccess(JSONArray resData, String apiName, JSONObject para) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + resData + " extra = " + para);

        try {
            progressDialog.dismiss();
        } catch (Exception e) {

        }

        // Only these two apiNames are handled; responses under any other name are logged above and
        // otherwise ignored here.
        switch (apiName) {
            case "delAccount": {
                handleDeleteResult(resData,para);

                break;
            }
            case "getProgauth_web":
                handleProgAuth(resData);
                break;
        }
    }



}
