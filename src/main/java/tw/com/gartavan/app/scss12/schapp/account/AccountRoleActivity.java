/*
 * Turns a verified access token into a stored account for one role, and then into an open home
 * page. onCreate picks the tokens and calls requestUserInfo. Every server answer comes back
 * through onSuccess or onFailure, keyed by API name. The chain runs userinfo, then showRoles and
 * chooseRole, then getUserDevice, then insertUserDevice only when the device is unknown, and ends
 * in openHomePage. The tokens, changeRole and userInfo are set before the first request and read
 * by every later step, and the progress dialog is shown before each request and dismissed on each
 * answer.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.api.AppServerApi;
import app.api.AppServiceApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.data.UserRoleCache;
import app.model.AccountData;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.national_lib.National_libActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Role choice after every login, and role switch of a signed-in session ("changeRole").
 * The access token is checked with oauth_userinfo; the roles it lists are filtered by RoleUtils and
 * kept in UserRoleCache. The chosen role becomes the stored account (AccountRepository), the device
 * is registered with the scss server, and the home page opens.
 */
public class AccountRoleActivity extends NetworkStatusActivity implements ApiCallback {

    /**
     * Simple class name used as the log tag: everything after the last dot of the qualified name,
     * e.g. "AccountRoleActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp schoolApp;
    private ProgressDialog progressDialog;
    private AlleTextView schoolText;
    private RecyclerView roleList;

    /**
     * Decides where the tokens come from, whether showRoles picks a role without asking, and
     * whether the incoming extras are passed on to the home page.
     */
    private boolean changeRole;
    /**
     * ca_index of the role to select; it is only read when changeRole is true.
     */
    private String caIndex = "";
    private String accessToken = "";
    private String preauthToken = "";
    /**
     * Starts empty so userName() and chooseRole read empty strings until showRoles replaces it
     * with the server's answer.
     */
    private JSONObject userInfo = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_role);
        SchoolApp.getInstance().addActivity(this);
        schoolApp = SchoolApp.getInstance();

        schoolText = findViewById(R.id.schText);
        roleList = findViewById(R.id.recyclerView);
        // A RecyclerView lays out and shows no rows without a layout manager.
        roleList.setLayoutManager(new LinearLayoutManager(this));

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        // The dialog cannot be closed by the user; only onSuccess and onFailure dismiss it.
        progressDialog.setCancelable(false);

        Intent intent = getIntent();
        changeRole = intent.getBooleanExtra("changeRole", false);
        if (changeRole) {
            // A role switch keeps the session of the stored account on the school it names.
            caIndex = intent.hasExtra("ca_index") ? intent.getStringExtra("ca_index") : "";
            String targetUrl = intent.getStringExtra("targetUrl");
            // Only a non-blank targetUrl replaces the server base, so a switch without one sends
            // userinfo to the server SchoolApp already holds.
            if (!StringUtil.isBlank(targetUrl)) {
                schoolApp.setTargetUrlBase(targetUrl);
            }
            AccountData account = AccountRepository.getInstance(this).getAccount();
            // With no stored account, both tokens fall back to the ones SchoolApp holds.
            accessToken = account != null ? account.getAccessToken() : schoolApp.getAccessToken();
            preauthToken = account != null ? account.getPreauthToken() : schoolApp.getPreauthToken();
        } else {
            // After a login the tokens were just stored in SchoolApp by the login screen.
            accessToken = schoolApp.getAccessToken();
            preauthToken = schoolApp.getPreauthToken();
            String schoolName = intent.getStringExtra("sname");
            // A missing school name shows as empty text rather than "null".
            schoolText.setText(schoolName == null ? "" : schoolName);
        }
        AppLog.log(tag, "changeRole = " + changeRole + " loginType = " + intent.getStringExtra("loginType"));

        // Must come after the tokens and the target server are set above, because the request
        // reads both.
        requestUserInfo();
    }

    /**
     * Sends the access token to the userinfo service on the current target server; the answer
     * arrives in onSuccess as "userinfo" or in onFailure.
     */
    private void requestUserInfo() {
        progressDialog.show();
        JSONObject para = new JSONObject();
        try {
            para.put("access_token", accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AppServiceApi(this).getUserInfo(schoolApp.getTargetUrlBase(), para);
    }

    /**
     * Filters the roles the server lists, caches them and picks one: the one named by a role
     * switch, the only one, or the one the user taps.
     */
    private void showRoles(JSONObject user) throws JSONException {
        // Kept for userName() and chooseRole, which run later and read it.
        userInfo = user;
        JSONArray roles = user.optJSONArray("roles");
        // A missing roles list is treated as empty, which ends in the no-role dialog below.
        if (roles == null) {
            roles = new JSONArray();
        }
        JSONArray filtered = RoleUtils.filterRoles(this, roles);
        // With no usable role, the dialog lists RoleUtils.messages as the reasons and the screen
        // closes on confirm.
        if (filtered.length() == 0) {
            String reason = "";
            for (int i = 0; i < RoleUtils.messages.size(); i++) {
                // Numbers each reason from 1: the messages "A" and "B" give "1.A\n2.B\n".
                reason = reason.concat(String.format("%s.%s\n", i + 1, RoleUtils.messages.get(i)));
            }
            new AlertDialog.Builder(this)
                    .setTitle("目前您無可使用之身分，所有身分因以下幾點原因被過濾：")
                    .setMessage(reason)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
            return;
        }

        // The filtered roles are cached with the user's name and identity before any role is
        // chosen.
        UserRoleCache.getInstance(this).saveRoles(filtered, userName(), user.optString("identity"));

        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < filtered.length(); i++) {
            items.add(filtered.getJSONObject(i));
        }

        // A switch never shows the list: the role whose ca_index matches is chosen, otherwise the
        // first one, e.g. caIndex "3" among roles "1" and "2" chooses "1".
        if (changeRole) {
            for (JSONObject role : items) {
                if (role.optString("ca_index").equals(caIndex)) {
                    chooseRole(role);
                    return;
                }
            }
            chooseRole(items.get(0));
        } else if (items.size() == 1) {
            chooseRole(items.get(0));
        } else {
            // With two or more roles the user taps one; the adapter's click handler calls
            // chooseRole.
            roleList.setAdapter(new RoleAdapter(this, items));
        }
    }

    private String userName() {
        // user_name wins whenever the key exists, even with an empty value; otherwise name is
        // used.
        return userInfo.has("user_name") ? userInfo.optString("user_name") : userInfo.optString("name");
    }

    /**
     * Stores the chosen role as the account: the user's own fields, then the role's school,
     * position and student fields, the tokens and the school server.
     */
    private void chooseRole(JSONObject role) throws JSONException {
        JSONObject account = new JSONObject();
        // As with the name, country_name and city_name win whenever their keys exist, and country
        // and city are the fallbacks.
        account.put("country", userInfo.has("country_name") ? userInfo.optString("country_name") : userInfo.optString("country"));
        account.put("country_id", userInfo.optString("country_id"));
        account.put("city", userInfo.has("city_name") ? userInfo.optString("city_name") : userInfo.optString("city"));
        account.put("city_id", userInfo.optString("city_id"));
        account.put("name", userName());
        account.put("identity", userInfo.optString("identity"));
        // The account keys differ from the userinfo keys here: opid is stored as identity_md5 and
        // teaid as userid.
        account.put("identity_md5", userInfo.optString("opid"));
        account.put("userid", userInfo.optString("teaid"));
        account.put("samaccountname", userInfo.optString("samaccountname"));
        account.put("mobile", userInfo.optString("mobile"));
        // The user's classno and stdid are defaults that the role's stdclsno and stdid replace
        // below.
        account.put("classno", userInfo.optString("classno"));
        account.put("stdid", userInfo.optString("stdid"));

        account.put("ca_index", role.optString("ca_index"));
        account.put("role", role.optString("role"));
        account.put("schno", role.optString("schno"));
        account.put("schname", role.optString("schname"));
        account.put("posid", role.optString("posid"));
        account.put("posname", role.optString("posname"));
        account.put("seyear", role.optString("seyear"));
        account.put("sesem", role.optString("sesem"));
        // The role's key is "schooltype" without an underscore, stored as "school_type".
        account.put("school_type", role.optString("schooltype"));
        account.put("pic", role.optString("pic"));
        account.put("relation", role.optString("relation"));
        account.put("pro_classid", role.optString("pro_classid"));
        account.put("pro_classname", role.optString("pro_classname"));
        account.put("schoolyeartype", role.optString("schoolyeartype"));
        account.put("schoolyearno", role.optString("schoolyearno"));
        account.put("schoolyearname", role.optString("schoolyearname"));
        account.put("schoolyearaccess", role.optString("schoolyearaccess"));
        // The role's stdid and stdclsno replace the user's values only when they are not blank.
        if (!StringUtil.isBlank(role.optString("stdid"))) {
            account.put("stdid", role.optString("stdid"));
        }
        if (!StringUtil.isBlank(role.optString("stdclsno"))) {
            account.put("classno", role.optString("stdclsno"));
        }

        // A role that carries its own tokens or school server uses them.
        String roleToken = role.optString("access_token");
        String rolePreauth = role.optString("preauth_token");
        String domain = role.optString("domain");
        account.put("access_token", StringUtil.isBlank(roleToken) ? accessToken : roleToken);
        account.put("preauth_token", StringUtil.isBlank(rolePreauth) ? preauthToken : rolePreauth);
        // The school server falls back to the current target server base.
        account.put("ip", StringUtil.isBlank(domain) ? schoolApp.getTargetUrlBase() : domain);

        // Saved before the device steps, because registerDevice reads identity and schno back from
        // the repository.
        AccountRepository.getInstance(this).saveAccountFromJson(account);

        // getString cannot throw here, since all three keys were put above; later requests then go
        // to the chosen role's tokens and server.
        schoolApp.setAccessToken(account.getString("access_token"));
        schoolApp.setPreauthToken(account.getString("preauth_token"));
        schoolApp.setTargetUrlBase(account.getString("ip"));

        findUserDevice();
    }

    /**
     * The same three fields identify the device in both the lookup and the registration; each call
     * builds a fresh object, so registerDevice's additions do not leak.
     */
    private JSONObject deviceParams() throws JSONException {
        JSONObject para = new JSONObject();
        para.put("deviceid", schoolApp.getDeviceId());
        para.put("appid", schoolApp.getAppId());
        para.put("version_id", getString(R.string.maintain_version_id));
        return para;
    }

    /**
     * MainActivity finds the device with the same fields on the next start; it is registered only
     * when the scss server does not list it yet.
     */
    private void findUserDevice() throws JSONException {
        progressDialog.show();
        // The device lookup goes to the fixed server base, not the role's server; the answer
        // arrives as "getUserDevice".
        new AppServerApi(this).fetchUserDevice(schoolApp.getFixedTargetUrlBase(), deviceParams());
    }

    /**
     * Registers the device with the stored account's identity and school, and with the role's
     * server as domain; the answer arrives as "insertUserDevice".
     */
    private void registerDevice() throws JSONException {
        JSONObject para = deviceParams();
        AccountData account = AccountRepository.getInstance(this).getAccount();
        para.put("ostype", "1");
        para.put("idno", account.getIdentity());
        para.put("schno", account.getSchno());
        para.put("domain", schoolApp.getTargetUrlBase());
        para.put("typeno", schoolApp.getDeviceModel());
        para.put("osver", schoolApp.getOsVersion());
        new AppServerApi(this).insertUserDevice(schoolApp.getFixedTargetUrlBase(), para);
    }

    /**
     * The same target as MainActivity.openHomePage; the task is cleared, so neither the login
     * screens nor the home page of an earlier role stay behind.
     */
    private void openHomePage() {
        Intent intent = new Intent(this, HomePageNewActivity.class);
        // App id "150" opens National_libActivity instead of the home page.
        if ("150".equals(schoolApp.getAppId())) {
            intent.setClass(this, National_libActivity.class);
        }
        Bundle extras = getIntent().getExtras();
        // Only a role switch forwards its extras (changeRole, ca_index, targetUrl) to the next
        // screen; after a login none are passed.
        if (changeRole && extras != null) {
            intent.putExtras(extras);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject extraPara) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + jsonArray);
        // Dismissed before branching; each follow-up request shows the dialog again.
        progressDialog.dismiss();
        switch (apiName) {
            case "userinfo":
                if (jsonArray.length() < 1) {
                    // An empty userinfo answer is routed through onFailure with a verify-fail
                    // message, so the error dialog and finish() apply.
                    onFailure(new JSONObject().put("message", getString(R.string.account_verify_fail)), apiName);
                    return;
                }
                // Only the first object of the answer is used.
                showRoles(jsonArray.getJSONObject(0));
                break;
            case "getUserDevice":
                if (jsonArray.length() < 1) {
                    // No device listed yet, so the device is registered before the home page
                    // opens.
                    registerDevice();
                } else {
                    // The listed device's id is stored, and the home page opens without a
                    // registration.
                    AccountRepository.getInstance(this).updateUserDeviceId(jsonArray.getJSONObject(0).optInt("id"));
                    openHomePage();
                }
                break;
            case "insertUserDevice":
                if (jsonArray.length() > 0) {
                    AccountRepository.getInstance(this).updateUserDeviceId(jsonArray.getJSONObject(0).optInt("id"));
                }
                // The home page opens even when the insert returns no row; the stored device id is
                // then left unchanged.
                openHomePage();
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        AppLog.log(tag, "ApiName = " + apiName + " error = " + error);
        progressDialog.dismiss();
        String msg = error.has("message") ? error.optString("message") : getString(R.string.unkoown_error);
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(msg.substring(msg.indexOf(":") + 1))
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a role or a registered device there is no session to go on with.
                        finish();
                    }
                })
                .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press closes the screen; repeated key events go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private static String roleName(String role) {
        // Maps role codes to display labels; an unknown code is shown as it is.
        switch (role) {
            case "sch":
                return "教職員";
            case "par":
                return "家長";
            case "std":
                return "學生";
            case "sol":
                return "志工";
            case "crd":
                return "民眾";
            default:
                return role;
        }
    }

    /**
     * Used only after a login with two or more roles; each row shows the label, the school and a
     * detail line, and a tap chooses that role.
     */
    private class RoleAdapter extends RecyclerView.Adapter<RoleAdapter.RoleHolder> {
        private final LayoutInflater inflater;
        private final List<JSONObject> roles;

        RoleAdapter(Context context, List<JSONObject> roles) {
            this.inflater = LayoutInflater.from(context);
            this.roles = roles;
        }

        @Override
        public RoleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RoleHolder(inflater.inflate(R.layout.item_account_role, parent, false));
        }

        @Override
        public void onBindViewHolder(RoleHolder holder, int position) {
            final JSONObject role = roles.get(position);
            String kind = role.optString("role");
            String detail = role.optString("posname");
            // Parent and student rows show the student's class and name instead of posname; trim
            // drops the joining space when one side is empty, e.g. "" and "Amy" give "Amy".
            if (kind.equals("par") || kind.equals("std")) {
                detail = String.format("%s %s", role.optString("stdclsname"), role.optString("stdname")).trim();
            }
            holder.roleText.setText(roleName(kind));
            holder.schText.setText(role.optString("schname"));
            holder.nameText.setText(detail);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps for which schoolApp.isRapidClick() is true are dropped, so a quick
                    // second tap does not run chooseRole again.
                    if (schoolApp.isRapidClick()) {
                        return;
                    }
                    try {
                        chooseRole(role);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return roles.size();
        }

        class RoleHolder extends RecyclerView.ViewHolder {
            AlleTextView roleText, schText, nameText;

            RoleHolder(View itemView) {
                super(itemView);
                roleText = itemView.findViewById(R.id.roleText);
                schText = itemView.findViewById(R.id.schText);
                nameText = itemView.findViewById(R.id.nameText);
            }
        }
    }
}
