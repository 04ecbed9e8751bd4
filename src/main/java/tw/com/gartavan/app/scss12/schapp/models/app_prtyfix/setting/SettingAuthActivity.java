/*
 * Android screen that lists school staff with their permission level and lets the operator change
 * one person's level. onCreate installs a toolbar fragment, then initData requests the "options"
 * data through PrtyFixApi. The activity is itself the ApiCallback, so replies arrive in onSuccess
 * or onFailure keyed by API name. An "options" reply fills authList, staffList, authNameMap and
 * userList and attaches a fresh AuthAdapter. Tapping a row opens a radio dialog built from
 * authList, and confirming sends "updatemodule_auth", whose success reloads the options so the
 * list shows the saved level.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.PrtyFixApi;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class SettingAuthActivity extends AppCompatActivity implements ActionListener , ApiCallback {
    private SchoolApp session;
    private AccountData accountData;

    // 取得user_list
    private JSONArray staffList;
    /**
     * Each entry carries "name" and "value"; its index is reused as the radio button id in
     * showAuthDialog, so the order must not change between building the dialog and pressing
     * confirm.
     */
    private JSONArray authList;

    /**
     * Display names in the same order as authList.
     */
    private String[] authNames;
    private RecyclerView recyclerView;

    /**
     * One JSONObject per staff member with "id", "name", "posname" and "auth"; bindOptions
     * replaces the whole list and the adapter reads it through getUserList at bind time.
     */
    private ArrayList<JSONObject> userList = new ArrayList<>();
    /**
     * Maps an auth "value" to its display "name"; a reload overwrites entries by key but does not
     * clear the map first.
     */
    private HashMap<String, String> authNameMap = new HashMap<>();

    private ToolbarFragment authFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_auth);
        SchoolApp.getInstance().registerActivity(this);
        initFragment();
        initData();
    }


    @Override
    public void onSuccess(JSONArray para, String ApiName, JSONObject extra) throws JSONException {
        Log.i("FixaplyNewActivity", "ApiName = " + ApiName + " para = " + para + " extra = " + extra);

        // Any other API name is ignored.
        switch(ApiName) {
            case "options":
                bindOptions(para);
                break;
            case "updatemodule_auth":
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                // Lets a caller that started this screen for a result know that a change was
                // saved.
                this.setResult(RESULT_OK);
                // Reloading rebuilds the adapter, so the edited row shows its new level.
                loadAuthOptions();
                break;
        }
    }

    @Override
    public void onFailure(JSONObject para, String ApiName) {
        Log.e("FixaplyNewActivity", "ApiName = " + ApiName + " para = " + para);

        // The trimmed message is printed and shown to the user as a toast on failure.
        try {
            String message="";
            if(para.has("message")){
                message = para.getString("message");
            }else{
                message = getString(R.string.unkoown_error);
            }
            // indexOf returns -1 when there is no colon, so +1 gives 0 and the whole text is kept;
            // "E01:Token expired" becomes "Token expired".
            message = message.substring(message.indexOf(":") + 1);
            System.out.println("message = " + message);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The repeat count check means a held-down back key closes the screen once instead of once
        // per repeat.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCancel() {
        this.finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {

    }

    /**
     * Order matters: session must be set before loadAuthOptions reads its tokens, and the
     * RecyclerView must be found before bindOptions attaches an adapter.
     */
    private void initData() {
        session = SchoolApp.getInstance();
        accountData = AccountRepository.getInstance(this).getAccount();
        initViews();
        setupListeners();
        loadAuthOptions();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void setupListeners() {
    }

    private void bindOptions(JSONArray para) throws JSONException {
        // An empty reply leaves any adapter from an earlier load in place.
        if(para.length() <1){
            Toast.makeText(this, "找不到資料", Toast.LENGTH_LONG).show();
            return;
        }
        // Only the first element is read; a missing "extra" or missing list gives empty arrays and
        // so an empty list rather than an exception.
        JSONObject obj = para.getJSONObject(0);
        JSONObject extra = obj.has("extra")?obj.getJSONObject("extra"):new JSONObject();

        staffList = extra.has("schuser_list")?extra.getJSONArray("schuser_list"):new JSONArray();
        authList = extra.has("sch_auth_list")?extra.getJSONArray("sch_auth_list"):new JSONArray();

        authNames = new String[authList.length()];
        for(int i = 0 ; i < authList.length() ; i++){
            JSONObject authObj = authList.getJSONObject(i);
            authNames[i] = authObj.optString("name");
            // optString yields an empty string for a missing key, so entries without "value" all
            // share the "" key.
            authNameMap.put(authObj.optString("value"), authObj.optString("name"));
        }
        
        userList = new ArrayList<>();
        for(int i = 0 ; i < staffList.length() ; i++){
            userList.add(staffList.getJSONObject(i));
        }


        // A new adapter is built on every load; it reaches the lists through the static accessors,
        // so it always reads the latest fields.
        AuthAdapter adapter = new AuthAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void showAuthDialog(JSONObject user) {
        // 1. 先加載自定義 XML 布局
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_sch_auth, null);

        // 2. 建立對話框
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(dialogView); // 設置自定義布局

        // 3. 獲取布局中的控件
        TextView titleText = dialogView.findViewById(R.id.titleText);
        RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroup);
        TextView cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        TextView confirmBtn = dialogView.findViewById(R.id.confirmBtn);

        // 4. 設置標題
        titleText.setText(String.format("%s權限設定", user.optString("name")));

        // 5. 動態添加單選按鈕
        final RadioButton[] rb = new RadioButton[authList.length()];
        for (int i = 0; i < authList.length(); i++){
            try {
                JSONObject obj = authList.getJSONObject(i);
                String item = obj.has("name")?obj.getString("name"):"";
                String itemValue = obj.optString("value");
                rb[i] = new RadioButton(this);
                rb[i].setText(item);
                // The button id equals the authList index, which confirm uses to look the entry
                // back up; the third option gets id 2 and maps to authList[2].
                rb[i].setId(i);

                // Preselects the user's current level; if no value matches, nothing is checked.
                if(itemValue.equals(user.optString("auth"))){
                    rb[i].setChecked(true);
                }

                // 將顏色列表應用於單選按鈕
                rb[i].setButtonTintList(new ColorStateList(
                        new int[][]{new int[]{android.R.attr.state_enabled}},
                        new int[]{Color.parseColor("#009688")}));
                // Buttons must sit inside the RadioGroup for it to keep a single selection and
                // report the checked id.
                radioGroup.addView(rb[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // With nothing checked this is -1, and getJSONObject(-1) throws JSONException,
                    // so the catch skips the save and the dialog still closes.
                    int id = radioGroup.getCheckedRadioButtonId();
                    System.out.println("id = " + id);
                    JSONObject edu_auth = getAuthList(SettingAuthActivity.this).getJSONObject(id);
                    System.out.println("edu_auth = " + edu_auth);

                    JSONObject group = new JSONObject();
                    // optInt gives 0 when the user has no "id".
                    group.put("id", user.optInt("id"));
                    // The request body is {"id": userId, "auth": chosen value}; the reply comes
                    // back through onSuccess as "updatemodule_auth".
                    group.put("auth", edu_auth.get("value"));

                    saveAuth(SettingAuthActivity.this, group);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after the try block, so the dialog closes whether or not the save was sent.
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Needs session to be set already; the reply is dispatched to bindOptions under the name
     * "options".
     */
    private void loadAuthOptions() {
        JSONObject group = new JSONObject();
        try {
            group.put("method", "options");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PrtyFixApi api = new PrtyFixApi(this);
        api.getSettingSelect("options", session.getTargetUrlBase(), group, session.getAccessToken());
    }

    /**
     * Sends with the session's base URL and access token; success or failure is reported through
     * onSuccess or onFailure.
     */
    private void saveAuth(JSONObject group) {
        PrtyFixApi api = new PrtyFixApi(this);
        api.updateModuleAuth(session.getTargetUrlBase(), group, session.getAccessToken());
    }

    // AuthAdapter
    public class AuthAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater inflater;

        // 設定顏色陣列
        private String[] colors = {"#dd5353", "#0088b1", "#0ac4a0"};

        public AuthAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 載入列表項目的布局
            View view = inflater.inflate(R.layout.activity_setting_auth_list_item, parent, false);
            return new AuthViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            // The position indexes userList directly, which holds because getItemCount returns
            // that list's size.
            JSONObject user = (JSONObject) getUserList(SettingAuthActivity.this).get(position);
            // 設置 ViewHolder 的數據
            AuthAdapter.AuthViewHolder authViewHolder = (AuthAdapter.AuthViewHolder) holder;
            authViewHolder.nameView.setText(user.optString("name"));
            authViewHolder.posView.setText(user.optString("posname"));

            String auth = user.optString("auth");
            // An auth value missing from the map yields null, which the TextView shows as empty
            // text.
            authViewHolder.authView.setText((CharSequence) getAuthNameMap(SettingAuthActivity.this).get(auth));
        }

        @Override
        public int getItemCount() {
            return getUserList(SettingAuthActivity.this).size();
        }

        class AuthViewHolder extends RecyclerView.ViewHolder {
            TextView posView, nameView, authView;
            LinearLayout authLayout;

            AuthViewHolder(View itemView) {
                super(itemView);
                posView = itemView.findViewById(R.id.posText);
                nameView = itemView.findViewById(R.id.nameText);
                authLayout = itemView.findViewById(R.id.authLayout);
                authView = itemView.findViewById(R.id.authText);

                authLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition returns -1 while the row is being removed or the data
                        // changed before layout, so the guard avoids an index error on userList.
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        JSONObject user = (JSONObject) getUserList(SettingAuthActivity.this).get(getAdapterPosition());
                        showAuthDialog(SettingAuthActivity.this, user);
                    }
                });
            }
        }
    }

    /**
     * An empty container gets the toolbar added; an occupied one has it replaced and the
     * transaction pushed onto the back stack.
     */
    public void initFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
        authFragment = ToolbarFragment.newInstance("學校人員權限管理",1);
        if (fragment == null) {
            ft.add(R.id.modeltopLayout, authFragment);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, authFragment);
            ft.addToBackStack(ToolbarFragment.class.getSimpleName());
            ft.commit();
        }
    }

    /**
     * Static accessors let the inner adapter and its listeners reach the activity's private state;
     * they return raw types, so callers cast the elements.
     */
    static HashMap getAuthNameMap(SettingAuthActivity settingAuthActivity) {
        return settingAuthActivity.authNameMap;
    }

    static ArrayList getUserList(SettingAuthActivity settingAuthActivity) {
        return settingAuthActivity.userList;
    }

    static JSONArray getAuthList(SettingAuthActivity settingAuthActivity) {
        return settingAuthActivity.authList;
    }


    /**
     * Delegates to the instance method so the row click listener can open the dialog on the given
     * activity.
     */
    static void showAuthDialog(SettingAuthActivity activity, JSONObject user) {
        activity.showAuthDialog(user);
    }

    /**
     * Delegates to the instance saveAuth, which sends the update request.
     */
    static void saveAuth(SettingAuthActivity activity, JSONObject group) {
        activity.saveAuth(group);
    }

}
