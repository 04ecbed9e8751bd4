/*
 * Hosts the maintenance-request screen: it loads settings, units, partner vendors and the last 183
 * days of requests from the server, then shows either the request list or the new-request form,
 * chosen by the intent's "model" extra. Every server reply arrives in onSuccess or onFailure,
 * keyed by an API name. The unit reply triggers the records request, and the "maintain_detail"
 * reply builds the tabs and hides the loading dialog, so the screen waits behind that dialog until
 * the chain completes. Unit, vendor and setting lookups live in public static JSON maps, while
 * tabMode decides which fragment receives activity results. After a submit, reply or delete
 * succeeds, the activity relaunches itself with its original intent, sometimes after a background
 * photo upload.
 */
package tw.com.gartavan.app.scss12.schapp.models.maintain;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.MaintainApi;
import app.api.MaintainPhotoApi;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.MaintainStore;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.model.MaintainRecord;
import app.base.NetworkStatusActivity;
import app.util.DateTools;

import maintain.MaintainAddFragment;

import org.greenrobot.greendao.query.QueryBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class MaintainActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener
{
    /**
     * Simple class name used as the log tag, e.g. "a.b.MaintainActivity" becomes
     * "MaintainActivity"; with no dot, lastIndexOf returns -1 and the whole name is kept.
     */
    private final String shortName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
 
    private SchoolApp session;
    private ProgressDialog loadingDialog;
    public AlleTextView whereConfigView;
    private LinearLayout searchBar;

    /**
     * Maps a localized status label to its server code (e.g. the maintain_repair label to "03");
     * getStatusKeyByValue walks it in reverse.
     */
    Map<String, String> statusMap;
    Map<String, String> repairTypeMap;
    private MaintainListFragment listFragment;
    private MaintainAddFragment addFragment;
    public MaintainReplyFragment replyFragment;
    private TagListFragment tabFragment;

    /**
     * These static maps are shared by every instance and outlive restartActivity, while the
     * instance arrays are rebuilt on each launch. Entries from the server replace earlier keys;
     * teacherLibIds (teacher id to unit numbers) is rebuilt on each unit load.
     */
    public static JSONObject libNameMap = new JSONObject();
    /**
     * Unit number to a comma-separated string of teacher ids; the mail and urgent-message senders
     * split this string to find their recipients.
     */
    public static JSONObject libTeacherIds = new JSONObject();
    public static JSONObject teacherLibIds = new JSONObject();
    public static JSONObject factoryIdMap = new JSONObject();

    /**
     * Shared tag list for the tab fragment; buildTagArray appends to this same instance rather
     * than to a fresh array.
     */
    private final JSONArray tagArray = new JSONArray();
    public static String[] libNames;
    public static String[] factoryNames;
    public static JSONObject settingMap = new JSONObject();

    /**
     * Every loaded unit as {no, name}, while activeLibArray keeps only those with status "1"; both
     * are appended to by each unit reply.
     */
    public JSONArray libArray = new JSONArray();
    public JSONArray activeLibArray = new JSONArray();
    public JSONArray factoryArray = new JSONArray();
    
    public AccountData userProfile;
    /**
     * Holds "0" until onCreate replaces it with the "web-maintain" auth value; it stays "0" if
     * that lookup throws.
     */
    public String webMaintainUrl = "0";
    /**
     * Either "list", "add" or "reply"; onActivityResult uses it to pick the fragment that receives
     * a result.
     */
    public String tabMode = "list";
    boolean fromMessage = false;
    /**
     * Read from "msg_id" only when "from_msg" is true, otherwise left at 0.
     */
    int messageId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The activity is registered with the app singleton before the layout is set, so it is
        // tracked even if a later step throws.
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_maintain_list);

        session = SchoolApp.getInstance();
        fromMessage = getIntent().getBooleanExtra("from_msg", false);
        if(fromMessage){
            messageId = getIntent().getIntExtra("msg_id", 0);
        } 

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));

        // The dialog stays up until the "maintain_detail" reply or a failure dismisses it,
        // covering the whole startup request chain.
        showLoading();

        // A failure in any lookup below is only printed, which can leave later fields such as
        // searchBar or userProfile null for the rest of the screen.
        try
        {
            // Double-brace initialization creates an anonymous HashMap subclass, so getString runs
            // inside it against this activity.
            statusMap = new HashMap<String, String>() {{
                put(getString(R.string.maintain_apply), "01");
                put(getString(R.string.maintain_repair), "03");
                put(getString(R.string.maintain_return), "04");
                put(getString(R.string.maintain_done), "05");
                put(getString(R.string.maintain_factory3), "06");
            }};
            repairTypeMap = new HashMap<String, String>() {{
                put(getString(R.string.maintain_repair_old), "01");
                put(getString(R.string.maintain_replace_old), "02");
                put(getString(R.string.maintain_new_buy), "03");
                put(getString(R.string.maintain_respair_factory), "04");
            }};
           
            whereConfigView = (AlleTextView) this.findViewById(R.id.whereconfig);

            searchBar = (LinearLayout) findViewById(R.id.searchbar);
            userProfile = AccountRepository.getInstance(this).getAccount();
            webMaintainUrl = ModuleAuthStore.getInstance(this).getAuth("web-maintain");
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Clearing the local record store first means the list shows only records from the fresh
        // "maintain_detail" reply.
        MaintainStore.getInstance(this).clear();
        // These three calls only send requests, and their replies can arrive in any order;
        // requestLibs issues selectSetting, requestFactories issues selectMaintainLib and
        // requestSettings issues selectMaintainFactory.
        requestLibs();
        requestFactories();
        requestSettings();
    }
    /**
     * Runs only after the records reply has been stored. A "model" extra of "add" opens tab 1 with
     * toolbar mode 61; anything else, including a missing extra (kept as ""), opens tab 0 with
     * mode 1.
     */
    private void initTabsFromIntent() throws JSONException {
        Intent intent = getIntent();

        String modelstr = "";
        if (intent.hasExtra("model")) {
            modelstr = intent.getStringExtra("model");
        }
        AppLog.log(shortName, "modelstr = " + modelstr);

        if (modelstr.equals("add")) {
            tabMode = "add";
            showTabFragment(1);
            onTagSelected(1);
            showTitleFragment(61);
        } else {
            tabMode = "list";
            showTabFragment(0);
            onTagSelected(0);
            showTitleFragment(1);
        }
    }
    /**
     * Relaunching with the same intent reapplies extras such as "model" and "from_msg", while the
     * static maps survive because they belong to the class rather than the instance.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Both branches build a new TagListFragment from buildTagArray, adding it when the container
     * is empty and replacing the current one otherwise.
     */
    private void showTabFragment(int tab_index) throws JSONException
    {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fmt = fm.findFragmentById(R.id.modeltabLayout);

        if(fmt == null){
            tabFragment = TagListFragment.newInstance(buildTagArray(), tab_index);
            ft.add(R.id.modeltabLayout, tabFragment);
            ft.commit();
        }else{
            tabFragment = TagListFragment.newInstance(buildTagArray(), tab_index);
            ft.replace(R.id.modeltabLayout, tabFragment);
            ft.commit();
        }
    }
    /**
     * Puts a toolbar with the maintenance title in modeltopLayout; backVisible is passed through
     * unchanged, and this class uses 1 for the list and 61 for the form.
     */
    private void showTitleFragment(int backVisible)
    {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        String mode = getString(R.string.maintain_title);
        Fragment fmt = fm.findFragmentById(R.id.modeltopLayout);

        if(fmt == null){
            ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(mode, backVisible));
            ft.commit();
        }else{
            ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(mode, backVisible));
            ft.commit();
        }
    }

    /**
     * Appends one {tagName} object per entry of maintain_array to the shared tagArray and returns
     * that same array.
     */
    private JSONArray buildTagArray() throws JSONException
    {
        for (String title : getResources().getStringArray(R.array.maintain_array)) {
            JSONObject obj = new JSONObject();
            obj.put("tagName", title);
            tagArray.put(obj);
        }
        return tagArray;
    }

    /**
     * Back handling: if a MaintainReplyFragment fills fragment_full, it is removed synchronously
     * with commitNow and the mode returns to "list"; otherwise the activity finishes.
     */
    @Override
    public void onCancel()
    {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fmtReply = fm.findFragmentById(R.id.fragment_full);

        AppLog.log(shortName,"fragment = " + fmtReply);
        if(fmtReply instanceof MaintainReplyFragment){
            ft.remove(fmtReply).commitNow();
            tabMode = "list";
        } else{
            finish();
        }
    }

    @Override
    public void onConfirm()
    {
        // Only the add tab reacts to confirm, by submitting its form.
        if(tabFragment.getSelectedIndex() == 0){

        }else if(tabFragment.getSelectedIndex() == 1){
            addFragment.submit();
        }
    }

    /**
     * Matches whole comma-separated items exactly, with no trimming: for csv "1,12", "12" matches
     * and "2" does not, and for "1, 2" only " 2" would match "2"'s slot.
     */
    protected boolean containsCsvValue(String csv, String value)
    {
        String[] values = csv.split(",");
        for(String item : values)
        {
            if(item.equals(value))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Not cancelable, so the only way out is the confirm button, which relaunches the activity and
     * reloads everything.
     */
    public void showErrorDialog(String msg)
    {
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this);
        mAlertDialog.setTitle(R.string.error);
        mAlertDialog.setMessage(msg);
        mAlertDialog.setCancelable(false);
        mAlertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                restartActivity();
            }
        });
        mAlertDialog.show();
    }

    @Override
    public void onReset2()
    {
        onCancel();
    }
    /**
     * Linear scan of factoryArray by numeric id; returns "-" when nothing matches or when an entry
     * lacks a readable "id".
     */
    protected String getFactoryName(long id)
    {
        try
        {

            for(int i = 0; i < factoryArray.length(); i++)
            {
                JSONObject item = factoryArray.getJSONObject(i);
                AppLog.log(shortName,"wwwwwwww=" + item.optString("name") + " " + item.getLong("id") + " " + id);
                if(item.getLong("id") == id)
                {
                    return item.optString("name");
                }
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return "-";
    }
    /**
     * Tab 0 swaps in a new list fragment and shows the search bar. Tab 1 hides the search bar,
     * re-requests settings and swaps in a new form. commitNow makes the fragment attached before
     * the method returns, so setListData or addFragment.submit can use it right away.
     */
    @Override
    public void onTagSelected(int tabNo)
    {
        AppLog.log("INFO", "tab_index = " + tabNo);
        try
        {
            if (tabNo == 0) {
                searchBar.setVisibility(View.VISIBLE);
                listFragment = new MaintainListFragment();
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.maintain_layout_switch, listFragment);
                ft.commitNow();
                showTitleFragment(1);
                tabMode = "list";
            } else if (tabNo == 1) {//新增報修
                searchBar.setVisibility(View.GONE);
                requestLibs();//拿到最新的設定
                addFragment = new MaintainAddFragment();
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.maintain_layout_switch, addFragment);
                ft.commitNow();
                showTitleFragment(61);
                tabMode = "add";
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public Map<String, String> getStatusMap()
    {
        return statusMap;
    }
    /**
     * Reverse lookup from server code to label, e.g. "05" gives the maintain_done label; an
     * unknown code gives "-". Codes are unique, so at most one entry matches.
     */
    protected String getStatusKeyByValue(String value)
    {
        for (Map.Entry<String, String> entry : statusMap.entrySet()) {
            if (entry.getValue().equals(value)) {
                return entry.getKey();
            }
        }
        return "-";
    }
    /**
     * Returns the name of the first unit whose "no" matches; returns null when no unit matches or
     * the matched unit's name is JSON null.
     */
    protected String getLibName(String no)
    {
        try
        {

            for (int i = 0; i < libArray.length(); i++) {
                if (libArray.getJSONObject(i).optString("no").equals(no)) {
                    if(!libArray.getJSONObject(i).isNull("name")) {
                        return libArray.getJSONObject(i).optString("name");
                    }
                }
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }
    public Map<String, String> getRepairTypeMap()
    {
        return repairTypeMap;
    }
    /**
     * Same reverse lookup as getStatusKeyByValue but over repair types, e.g. "02" gives the
     * maintain_replace_old label.
     */
    protected String getRepairTypeKeyByValue(String value)
    {
        for (Map.Entry<String, String> entry : repairTypeMap.entrySet()) {
            if (entry.getValue().equals(value)) {
                return entry.getKey();
            }
        }
        return "-";
    }
    /**
     * Only listed API names react. For the three loading requests, the error dialog appears only
     * if the loading dialog is still showing, so a later failure while the screen is up stays
     * silent.
     */
    @Override
    public void onFailure(JSONObject error, String apiName)
    {
        AppLog.log("INFO", "webapi_fail_para = " + error);
        try {
            switch (apiName) {
                case "insert_maintain_detail":
                    showErrorDialog(getString(R.string.maintain_insert_fail));
                    break;
                case "maintain_lib":
                case "maintain_area":
                case "maintain_detail":
                    if (loadingDialog.isShowing()) {
                        dismissLoading();
                        showErrorDialog(getString(R.string.error));
                    }
                    break;
                case "maintain_newfix":
                    // The photo upload is started from a plain Thread in saveImage, so the dialog
                    // is posted to the main thread whichever thread delivers this callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(getString(R.string.maintain_pic_upload_fail));
                        }
                    });
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void dismissLoading()
    {
        loadingDialog.dismiss();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 將事件轉發給 Fragment 處理
        if (tabMode.equals("add")) {
            addFragment.onActivityResult(requestCode, resultCode, data);
        }else if (tabMode.equals("reply")) {
            replyFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        //偵測返回鍵(硬體) keyCode == KeyEvent.KEYCODE_BACK
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
        {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void showLoading()
    {
        loadingDialog.show();
    }

    /**
     * Forwards to whichever list fragment is current; listFragment is replaced on each tab-0
     * selection and on each records reply.
     */
    public void setListData(QueryBuilder<MaintainRecord> query)
    {
        listFragment.updateList(query);
    }

    protected void requestSettings()
    {
        JSONObject data = new JSONObject();
        try
        {
            MaintainApi webapi = new MaintainApi(this);
            webapi.selectMaintainFactory(session.getTargetUrlBase(), data, session.getAccessToken());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    protected void requestFactories()
    {
        JSONObject data = new JSONObject();
        try
        {
            MaintainApi webapi = new MaintainApi(this);
            webapi.selectMaintainLib(session.getTargetUrlBase(), data, session.getAccessToken());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    @Override
    public void onSuccess(JSONArray response, String apiName, JSONObject extra) throws JSONException
    {
        AppLog.log("INFO", "ApiName = " + apiName);
        AppLog.log("INFO", "para = " + response);

        if("setting".equals(apiName)) {
            for (int i = 0; i < response.length(); i++) {
                JSONObject item = response.getJSONObject(i);
                // Keyed by text_title with the whole item as the value, so a repeated title keeps
                // only the last item; later code reads "mt_msg" from here.
                settingMap.put(item.optString("text_title"), item);
            }
            AppLog.log("INFO", "setting=" + settingMap);
        }
        //報修單位（設備地點)
        if("maintain_lib".equals(apiName) || "maintain_area".equals(apiName)) {
            List<String> names = new ArrayList<String>();
            JSONObject itemObj;
            // Only the teacher-to-unit reverse map is rebuilt per reply; libArray, activeLibArray,
            // libNameMap and libTeacherIds keep or overwrite earlier entries.
            teacherLibIds = new JSONObject();
            for (int i = 0, cnt = response.length(); i < cnt; i++)
            {
                itemObj = new JSONObject();
                itemObj.put("no", response.getJSONObject(i).optString("no"));
                itemObj.put("name", response.getJSONObject(i).optString("name"));
                libArray.put(itemObj);
                if(response.getJSONObject(i).optString("status").equals("1")) {
                    names.add(response.getJSONObject(i).optString("name"));
                    activeLibArray.put(itemObj);
                }

                libNameMap.put(response.getJSONObject(i).optString("no"), response.getJSONObject(i).optString("name"));
                // isNull is true for both a missing key and a JSON null, so rows without "teaids"
                // fall back to the single "teaid" value.
                String teaids = response.getJSONObject(i).isNull("teaids")?response.getJSONObject(i).optString("teaid"):response.getJSONObject(i).optString("teaids");
                libTeacherIds.put(response.getJSONObject(i).optString("no"), teaids);
                //解碼資料
                for(String teaid: teaids.split(",")){
                    if(teacherLibIds.isNull(teaid)){
                        teacherLibIds.put(teaid, response.getJSONObject(i).optString("no"));
                    }else{
                        teacherLibIds.put(teaid, teacherLibIds.optString(teaid) + "," + response.getJSONObject(i).optString("no"));
                    }
                }
            }

            libNames = names.toArray(new String[0]);

            AppLog.log("INFO", "lib_data=" +  libArray);

            // Records are requested only after units are known, so list rows can resolve unit
            // names through getLibName.
            requestRecentRecords();
        }
        //合作廠商
        if("maintain_factory".equals(apiName))
        {
            // Stored through this but the field is static; factoryNames is sized to the reply,
            // while factoryArray keeps earlier entries and factoryIdMap keeps the last id for a
            // repeated name.
            this.factoryNames = new String[response.length()];
            for (int i = 0, cnt = response.length(); i < cnt; i++)
            {
                factoryNames[i] = response.getJSONObject(i).optString("name");
                JSONObject itemObj = new JSONObject();
                itemObj.put("id", response.getJSONObject(i).getLong("id"));
                itemObj.put("no", response.getJSONObject(i).optString("no"));
                itemObj.put("name", response.getJSONObject(i).optString("name"));
                factoryArray.put(itemObj);
                factoryIdMap.put(response.getJSONObject(i).optString("name"), response.getJSONObject(i).getInt("id"));
            }

            AppLog.log("INFO", "factory_data=" +  factoryArray);
        }
        //報修單資料
        if("maintain_detail".equals(apiName))
        {
            try
            {
                // A store failure is printed but does not stop the tabs from being built, so the
                // list may open empty.
                MaintainStore.getInstance(this).saveRecords(response);
            } catch (Exception e)
            {
                e.printStackTrace();
            }

           listFragment = new MaintainListFragment();
           initTabsFromIntent();
           dismissLoading();

        }
        if("insert_maintain_detail".equals(apiName))
        {
            loadingDialog.dismiss();
            AppLog.log(shortName,"insert_maintain_detail_para = " + response);

            // The new request's id comes from the first reply item's "id" (getInt widened to
            // long); if it is 0, the "id" in extra is used. A nonzero id starts the photo upload,
            // whose success handler restarts the activity; otherwise the activity restarts at
            // once.
            if (MaintainAddFragment.imageChanged) {
                long id = 0;
                try {
                    id = response.getJSONObject(0).getInt("id");
                    if(id == 0){
                        if(extra.has("id")){
                            id = extra.getInt("id");
                        }
                    }
                    if(id != 0){
                        saveImage(id, "new", this.addFragment.picturePath);
                    } else {
                        Toast.makeText(this, "ID為0，上傳圖片失敗", Toast.LENGTH_SHORT).show();
                        restartActivity();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            } else {
              restartActivity();
            }

            //發送郵件 maintain_no
            String no  = extra.optString("no");
            insert_maintain_detail_mail(this.addFragment.requestBody, no);//寄給總務人員

            // getJSONObject throws if no "mt_msg" setting has been loaded, which skips the success
            // toast below; a text_content of "1" enables the urgent message.
            if (settingMap.getJSONObject("mt_msg").optString("text_content").equals("1")){
                insert_maintain_message_urgent(this.addFragment.requestBody, no);//寄緊急訊息給總務人員
            }

            Toast.makeText(this, R.string.insert_success, Toast.LENGTH_SHORT).show();
        }
        // Reply to the photo upload; the uploaded file path is read and the base URL logged, but
        // the screen simply restarts.
        if("maintain_newfix".equals(apiName)) {
            AppLog.log(shortName, "上傳照片成功=" + response);
            String filename = response.getJSONObject(0).getJSONArray("file_list").getJSONObject(0).optString("filefullpath");
            String url = session.getTargetUrlBase();
            AppLog.log(shortName, "url=" + url);

          restartActivity();

        }
        if("update_maintain_detail".equals(apiName)){
            AppLog.log(shortName,"update_maintain_detail=" + response);
            Toast.makeText(this, R.string.maintain_reply_success, Toast.LENGTH_SHORT).show();
            // For a reply, the photo is uploaded against the reply fragment's static maintainId in
            // "reply" mode, and the restart waits for that upload's success handler.
            if(MaintainReplyFragment.imageChanged){
                try {
                    saveImage(MaintainReplyFragment.maintainId,"reply", MaintainReplyFragment.imagePath);
                } catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                restartActivity();
            }
        }
        if("delete_maintain_detail".equals(apiName)){
            AppLog.log(shortName,"delete_maintain_detail=" + response);
            Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();
            restartActivity();
        }
    }

    /**
     * Asks for records from 183 days before the current timestamp up to now, both as strings from
     * DateTools.
     */
    protected void requestRecentRecords()
    {
        JSONObject reqData = new JSONObject();
        String tNow = DateTools.currentTimestamp(8);
        try
        {
            reqData.put("startday", DateTools.addDays(tNow, -183));
            reqData.put("endday", tNow);

            MaintainApi webapi = new MaintainApi(this);
            webapi.selectMaintainDetail(session.getTargetUrlBase(), reqData, session.getAccessToken());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    protected void requestLibs()
    {
        JSONObject reqData = new JSONObject();
        try
        {
            MaintainApi webapi = new MaintainApi(this);
            webapi.selectSetting(session.getTargetUrlBase(), reqData, session.getAccessToken());
           
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends one mail per teacher listed for the request's unit. The same reqData object is reused,
     * with each pass overwriting teaid before insertMail. An id that Integer.parseInt rejects,
     * such as "" from a unit with no teachers, throws into the catch and ends the loop there.
     */
    protected void insert_maintain_detail_mail(JSONObject formData, String no)
    {
        JSONObject reqData = new JSONObject();
        try
        {
            // The content is formatted once before the loop, from the request number, unit name,
            // damage fields, current user's name and applying unit; a missing form key throws
            // JSONException and sends nothing.
            String content = getString(R.string.maintain_mail_content,  no, getLibName(formData.getString("lib_id")),
                    formData.getString("damage") , formData.getString("damage_place"),
                    formData.getString("damage_count"), userProfile.getName(), formData.getString("ap_unit"));

            MaintainApi webapi = new MaintainApi(this);
            String[] tea_id = libTeacherIds.optString(formData.optString("lib_id")).split(",");
            for (String id: tea_id ) {
                reqData.put("mode", "insert");
                reqData.put("teaid", Integer.parseInt(id));
                reqData.put("title", getString(R.string.maintain_mail_title));
                reqData.put("content", content);
                AppLog.log(shortName, "snedMail=" + reqData);
                webapi.insertMail(session.getTargetUrlBase(), reqData, session.getAccessToken());
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Same recipient loop as the mail sender, but it posts an urgent message titled with the
     * request number and carries "no" in the body.
     */
    protected void insert_maintain_message_urgent(JSONObject formData, String no) {
        JSONObject reqData = new JSONObject();
        try
        {
            MaintainApi webapi = new MaintainApi(this);
            String[] tea_id = libTeacherIds.optString(formData.optString("lib_id")).split(",");
            for (String id: tea_id ) {
                reqData.put("teaid", Integer.parseInt(id));
                reqData.put("title",getString(R.string.maintain_urgent_title,  no));
                reqData.put("no", no);
                AppLog.log(shortName, "snedMsgUrgent=" + reqData);
                webapi.insertMsgUrgent(session.getTargetUrlBase(), reqData, session.getAccessToken());
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Runs the upload on a new background thread so the caller returns at once. id, mode and
     * imgPath are captured by the Runnable, and mode is "new" for a fresh request or "reply" for a
     * reply. The outcome comes back through onSuccess or onFailure as "maintain_newfix".
     */
    public void saveImage(long id,String mode, String imgPath) {
        AppLog.log(shortName, "saveImage");
        // 使用 Runnable 包裝工作
        Runnable saveImageTask = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject simgParam = new JSONObject();
                    MaintainPhotoApi maintainPhotoApi = new MaintainPhotoApi(MaintainActivity.this);
                    simgParam.put("detail_id", id);
                    simgParam.put("mode", mode);// new / reply回覆報修
                    maintainPhotoApi.uploadMaintainPhoto(session.getTargetUrlBase(), simgParam, session.getAccessToken(), imgPath);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // 執行 Runnable
        Thread thread = new Thread(saveImageTask);
        thread.start();
    }
}
