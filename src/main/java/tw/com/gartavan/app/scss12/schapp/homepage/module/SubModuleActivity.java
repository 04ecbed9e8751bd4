/*
 * Shows a grid of learning-resource launchers, filtered by per-module permission. A static table
 * of seven entries is filled once when the class loads. initialize keeps each entry whose
 * permission record exists and whose auth is not "0", sizes the grid columns from a measured
 * sample cell, and binds the result. A click, guarded by a rapid-click check and the busy flag,
 * logs the access and then either requests a link at once or first shows a three-button dialog. A
 * "getLink" success opens the first returned path in the YouTube app or any viewer, and several
 * callbacks clear the busy flag that the click handler sets.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.module;

import app.util.DensityUtil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.AppProgramApi;
import app.api.AppServerApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.model.AppPushConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.FullScreenPicDialog;

public class SubModuleActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
    private ProgressDialog progressDialog;
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * Static, so it is shared by every instance and filled only in the static block; each entry
     * holds prog_name, prog_name_en, icon and the model_class argument.
     */
    private static final JSONArray moduleItems = new JSONArray();
    private AccountData userInfo;
    private boolean busy;
    private ModuleAuthStore permissionManager;
    private GridView gridView;
    /**
     * Filtered subset shown in the grid; the click handler indexes it by grid position, so it must
     * stay in the same order as the adapter's array.
     */
    private JSONArray visibleItems;
    private SchoolApp session;

    static {
        addModule("學力大爆發", "knowledge_video", null, R.drawable.icon_knowledge_video);
        addModule("藝術E樂園", "ntpc_art", null, R.drawable.icon_art_paradise);
        addModule("均一", "ntpc_junyi", null, R.drawable.icon_junyi);
        addModule("學習吧", "ntpc_learn", null, R.drawable.icon_learn);
        addModule("PaGamO", "ntpc_pagamo", null, R.drawable.icon_pagamo);
        addModule("因材網", "ntpc_adl", null, R.drawable.icon_adl);
        addModule("Google", "ntpc_google", null, R.drawable.icon_google);
    }

    /**
     * org.json's put with a null value stores no key, so with the null modelClass that all seven
     * calls pass, "model_class" is absent. An exception leaves that entry out of the table.
     */
    private static void addModule(String progName, String progNameEn, Class modelClass, int icon) {
        try {
            JSONObject object = new JSONObject();
            object.put("prog_name", progName);
            object.put("prog_name_en", progNameEn);
            object.put("model_class", modelClass);
            object.put("icon", icon);
            moduleItems.put(object);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * findViews must run before the click listener and the column width are set, and
     * permissionManager must be ready before filtering.
     */
    private void initialize() {
        session = SchoolApp.getInstance();
        progressDialog = new ProgressDialog(this);
        AccountRepository accountRepository = AccountRepository.getInstance(this);
        userInfo = accountRepository.getAccount();
        permissionManager = ModuleAuthStore.getInstance(this);
        findViews();
        setupItemClick();
        setupTopFragment();
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflates one launcher cell with a fixed sample label and measures it; that width becomes
        // the grid's column width.
        View cellView = inflater.inflate(R.layout.laucher_item, null, false);
        ((AlleTextView) cellView.findViewById(R.id.name)).setText("新公告管理");
        int width = DensityUtil.measureWidth(this, cellView);

        visibleItems = new JSONArray();
        for (int index = 0; index < moduleItems.length(); index++) {
            JSONObject object = moduleItems.optJSONObject(index);
            AppPushConfig config = permissionManager.findByModule(object.optString("prog_name_en"));
            // An entry shows only when a record exists for its prog_name_en and its auth is not
            // "0". For example, auth "1" shows the entry, while auth "0" or no record hides it.
            if (config != null && !config.getAuth().equals("0")) {
                visibleItems.put(object);
            }
        }
        ModuleAdapter adapter = new ModuleAdapter(this, visibleItems);
        gridView.setColumnWidth(width);
        gridView.setAdapter(adapter);
    }

    private void findViews() {
        gridView = findViewById(R.id.gridView);
    }

    /**
     * The busy flag blocks further clicks until a module flow ends. It is cleared by the "getLink"
     * success, a request failure, the teaching-video button or cancel.
     */
    private void setupItemClick() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (session.isRapidClick()) return;
                    // busy is set before openModule. If openModule throws inside its own catch,
                    // busy stays true and later clicks are ignored.
                    if (busy) return;
                    busy = true;
                    JSONObject object = visibleItems.getJSONObject(position);
                    openModule(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Adds the toolbar with commit() when the container is empty; a replace runs at once through
     * commitNowAllowingStateLoss.
     */
    private void setupTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        androidx.fragment.app.Fragment toolFragment = fm.findFragmentById(R.id.modeltopLayout);
        if (toolFragment == null) {
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("學習資源", 4));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("學習資源", 4));
            ft.commitNowAllowingStateLoss();
        }
    }

    /**
     * Not cancelable, so back or an outside tap cannot close it, and one of the three buttons must
     * be pressed. "Go directly" goes on to the link request, whose callbacks clear busy. The
     * teaching-video and cancel buttons clear busy themselves.
     */
    private void showRedirectDialog(String message, int image, String keyword) {
        new AlertDialog.Builder(this).setTitle(getString(R.string.notice)).setMessage(message).setCancelable(false).setPositiveButton("直接前往", (dialogInterface, index) -> {
            onDirectOpen(keyword, dialogInterface, index);
        }).setNegativeButton("觀看教學", (dialogInterface, index) -> {
            showTeachingVideo(image, dialogInterface, index);
        }).setNeutralButton("取消", (dialogInterface, index) -> {
            onCancelClicked(dialogInterface, index);
        }).show();
    }

    /**
     * Access is reported for every module before branching. knowledge_video, ntpc_art and ntpc_adl
     * request links at once with "knowledge", "art" and "adl". The other four first show the
     * redirect dialog with their own picture and keyword, and an unknown id does nothing further.
     */
    public void openModule(JSONObject module) {
        try {
            String progNameEn = module.optString("prog_name_en");
            reportAccess(progNameEn, module.optString("prog_name"));
            switch (progNameEn) {
                case "knowledge_video": //學力大爆發
                    requestSearch("knowledge");
                    break;
                case "ntpc_art": //藝術E樂園
                    requestSearch("art");
                    break;
                case "ntpc_junyi": //均一
                    showRedirectDialog("即將前往均一教育平台", R.drawable.ntpc_junyi, "junyi");
                    break;
                case "ntpc_learn": //學習吧
                    showRedirectDialog("即將前往學習吧", R.drawable.ntpc_learn, "learn");
                    break;
                case "ntpc_pagamo": //PaGamO
                    showRedirectDialog("即將前往pagamo", R.drawable.ntpc_pagamo, "pagamo");
                    break;
                case "ntpc_adl": //因材網
                    requestSearch("adl");
                    break;
                case "ntpc_google": //Google
                    showRedirectDialog("即將前往Google", R.drawable.ntpc_google, "google");
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * busy stays set here and is cleared only when the link request succeeds or fails.
     */
    private void onDirectOpen(String keyword, DialogInterface dialogInterface, int index) {
        requestSearch(keyword);
    }

    /**
     * Shows the picture full screen instead of requesting a link, so busy is cleared here.
     */
    private void showTeachingVideo(int picture, DialogInterface dialogInterface, int index) {
        new FullScreenPicDialog(this, picture).show();
        busy = false;
    }

    private void onCancelClicked(DialogInterface dialogInterface, int index) {
        busy = false;
    }

    /**
     * First targets the YouTube app package explicitly. Any exception, for example when that app
     * is absent, falls back to an implicit view intent that any handler can take.
     */
    private void openYoutube(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.google.android.youtube");
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * Sends {"keyword": keyword} to the session's base URL along with its access token; onSuccess
     * acts only on apiName "getLink", and onFailure handles errors.
     */
    private void requestSearch(String keyword) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject object = new JSONObject();
        try {
            object.put("keyword", keyword);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        new AppProgramApi(this).fetchLink(session.getAlleUrlBase(), object, session.getAccessToken());
    }

    /**
     * Each user field is null when userInfo is null. org.json's put then stores no key, so such a
     * log carries only progid and progname.
     */
    private void reportAccess(String progId, String progName) {
        JSONObject object = new JSONObject();
        try {
            object.put("schno", userInfo == null ? null : userInfo.getSchno());
            object.put("name", userInfo == null ? null : userInfo.getName());
            object.put("posid", userInfo == null ? null : userInfo.getPosid());
            object.put("posname", userInfo == null ? null : userInfo.getPosname());
            object.put("progid", progId);
            object.put("progname", progName);
            object.put("idno", userInfo == null ? null : userInfo.getIdentity());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //add log
        AppServerApi api = new AppServerApi(this);
        api.insertModuleLog(session.getFixedTargetUrlBase(), object);
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onReset2() {
        onCancel();
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        // busy is cleared before the try, so it is reset even if building the alert throws.
        busy = false;
        try {
            progressDialog.dismiss();
            String errMsg = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
            // Keeps only the text after the first colon; "E01:timeout" becomes "timeout", and a
            // message with no colon is shown whole. Like getLink success, this path clears busy.
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errMsg).setPositiveButton(R.string.confirm, null);
            alertDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_module);
        SchoolApp.getInstance().registerActivity(this);
        initialize();
    }

    @Override
    public void onSuccess(JSONArray paraArray, String apiName, JSONObject extra) {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + paraArray + " extra = " + extra);
        progressDialog.dismiss();
        switch (apiName) {
            case "getLink":
                // Uses only the first element. An empty array gives a null link, and then no
                // link is opened.
                JSONObject link = paraArray.optJSONObject(0);
                String url = link == null ? null : link.optString("path");
                // Clearing busy before the blank check re-enables clicks even when no link is
                // opened, for example when optString returns "" for a missing "path".
                busy = false;
                if (!StringUtil.isBlank(url)) {
                    openYoutube(url);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Wraps the filtered array by reference. getItem and getItemId return fixed placeholders,
     * because the click handler reads visibleItems by position instead.
     */
    public class ModuleAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final JSONArray items;

        public ModuleAdapter(Context context, JSONArray array) {
            inflater = LayoutInflater.from(context);
            items = array;
        }

        public int getCount() {
            return items.length();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses a recycled view through the holder stored in its tag. If binding throws, for
         * example because a key is missing, the view keeps whatever name and icon it last showed.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ModuleViewHolder viewHolder;
            View view;
            if (convertView == null) {
                viewHolder = new ModuleViewHolder();
                view = inflater.inflate(R.layout.laucher_item, parent, false);
                viewHolder.nameView = view.findViewById(R.id.name);
                viewHolder.iconView = view.findViewById(R.id.modelImg);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ModuleViewHolder) convertView.getTag();
                view = convertView;
            }
            try {
                JSONObject object = items.getJSONObject(position);
                String progName = object.getString("prog_name");
                int iconID = object.getInt("icon");
                viewHolder.nameView.setText(progName);
                viewHolder.iconView.setImageResource(iconID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

        public class ModuleViewHolder {
            /**
             * 名稱
             */
            AlleTextView nameView;
            /**
             * icon
             */
            ImageView iconView;
        }
    }
}
