/*
 * Hosts the equipment borrow and return screens: a toolbar, a two-tab switch, and a container that
 * shows either the borrow or the return fragment. The fragments and the request helpers call back
 * into this activity. Each request builds a JSON body and posts it through an ApiClient, with this
 * activity as the ApiCallback. Replies come back to onSuccess or onFailure keyed by API name and
 * are routed to the right fragment on the UI thread. Both fragments are created once and reused.
 * The dialog field is shared: the tag requests set it, and the reply handlers dismiss it.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.ApiClient;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TabFragment;
import app.core.TabSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class EquipLendBorrowReturnActivity extends AppCompatActivity implements ApiCallback, ActionListener, TabSelectListener {

    private AccountData account = null;
    /**
     * Keeps only the simple class name: "pkg.EquipLendBorrowReturnActivity" is cut after the last
     * dot to "EquipLendBorrowReturnActivity".
     */
    private final String TAG = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * Holds the progress dialog of the most recent checkEquipTag, addEquipTag or deleteEquipTag
     * call. It stays null until one of them runs.
     */
    private ProgressDialog dialog;
    private SchoolApp appSession;
    private LayoutInflater inflater;

    /**
     * Created once in initialize and reused on every tab switch, so each fragment keeps its own
     * state while the activity lives.
     */
    EquipBorrowFragment borrowFragment;
    EquipReturnFragment returnFragment;
    /**
     * Holds the last equipment object returned by a "borrow" or "return" reply.
     */
    JSONObject currentEquip = new JSONObject();

    private ArrayList<JSONObject> tabItemArray;

    /**
     * Order matters: the session and account are read first, and the fragments must exist before
     * onTabSelected(0) places borrowFragment in the container.
     */
    private void initialize() {

        appSession = SchoolApp.getInstance();
        account = AccountRepository.getInstance(this).getAccount();
        inflater = LayoutInflater.from(this);

        borrowFragment = EquipBorrowFragment.newInstance();
        returnFragment = EquipReturnFragment.newInstance();

        showTitleBar("借用/歸還", 600);
        setupViews();
        setupListeners();
        setupTabs(0);
        onTabSelected(0);
    }

    private void setupViews() {

    }

    private void setupListeners() {
    }

    /**
     * Rebuilds tabItemArray from scratch on each call, as [{"name":...},{"name":...}]. The first
     * label pairs with position 0, which onTabSelected maps to the borrow fragment.
     */
    private JSONArray buildTabArray() {
        tabItemArray = new ArrayList<>();

        JSONArray itemsArray = new JSONArray();
        String[] waitMark = {"借用", "歸還"};
        for (int i = 0; i < waitMark.length; i++) {
            JSONObject item = new JSONObject();
            try {
                item.put("name", waitMark[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            tabItemArray.add(item);
            itemsArray.put(item);
        }

        return itemsArray;
    }

    private void showTitleBar(String title, int height) {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the toolbar if the slot is empty and otherwise replaces it, so calling this again
        // swaps in a new title instead of stacking toolbars.
        Fragment toolbarFragment = fm.findFragmentById(R.id.modeltopLayout);

        if (toolbarFragment == null) {

            ToolbarFragment toolbar = ToolbarFragment.newInstance(title, height);
            ft.add(R.id.modeltopLayout, toolbar);
            ft.commitAllowingStateLoss();

        } else {

            ToolbarFragment toolbar = ToolbarFragment.newInstance(title, height);
            ft.replace(R.id.modeltopLayout, toolbar);
            ft.commitAllowingStateLoss();

        }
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

    }

    /**
     * Position 0 shows borrowFragment and every other position shows returnFragment. The fragment
     * is added when the container is empty and replaced otherwise. commitAllowingStateLoss avoids
     * an exception if the commit happens after the activity's state was saved.
     */
    @Override
    public void onTabSelected(int position) {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment tabFragment = fm.findFragmentById(R.id.container);

        if (position == 0) {
            if (tabFragment == null) {
                ft.add(R.id.container, borrowFragment);
                ft.commitAllowingStateLoss();
            } else {
                ft.replace(R.id.container, borrowFragment);
                ft.commitAllowingStateLoss();
            }
        } else {
            if (tabFragment == null) {
                ft.add(R.id.container, returnFragment);
                ft.commitAllowingStateLoss();
            } else {
                ft.replace(R.id.container, returnFragment);
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Each tab string is the JSON text of one item, for example {"name":"..."}, so TabFragment
     * receives whole objects and not bare labels. index selects the highlighted tab.
     */
    public void setupTabs(int index) {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment tabFragment = fm.findFragmentById(R.id.switchTabLayout);

        buildTabArray();
        int size = tabItemArray.size();
        String[] tabArray = new String[size];

        for (int i = 0; i < tabItemArray.size(); i++) {
            tabArray[i] = tabItemArray.get(i).toString();
        }

        // Caps only the count given to TabFragment: six items would give size 4 while tabArray
        // still holds six entries. With the two items built here, size stays 2.
        if (size >= 4) {
            size = 4;
        }

        TabFragment tab = TabFragment.newInstanceWithType(tabArray, index, size, 19);
        if (tabFragment == null) {
            //Add fragment
            ft.add(R.id.switchTabLayout, tab);
            ft.commitAllowingStateLoss();
        } else {
            //Replace fragment
            ft.replace(R.id.switchTabLayout, tab);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * A generic post with no progress dialog. The reply reaches onSuccess or onFailure under the
     * given API name, where the "check_" and "send_" prefixes are handled.
     */
    public void sendRequest(String apiName, JSONObject params) {

        ApiClient apiClient = new ApiClient(this);
        apiClient.postRequest(apiName, appSession.getTargetUrlBase(), params, appSession.getAccessToken());
    }

    /**
     * Group items send type "2" with their group_uuid, and any other item sends type "1" with its
     * own uuid. optString yields "" for a missing "type", so such an item takes the single-item
     * path. No progress dialog is opened for this request.
     */
    public void returnScanned(JSONObject currentItem) {

        JSONObject params = new JSONObject();
        try {
            if(currentItem.optString("type").equals("group")) {
                params.put("type", "2");
                params.put("uuid", currentItem.optString("group_uuid"));
            } else {
                params.put("type", "1");
                params.put("uuid", currentItem.optString("uuid"));
            }
            params.put("memo", "掃描歸還");
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiClient apiClient = new ApiClient(this);
        apiClient.postReturn(appSession.getTargetUrlBase(), params, appSession.getAccessToken());
    }

    /**
     * Looks up equipment by scanned tag content with type "3". The caller chooses apiName, so one
     * method serves the "borrow" and "return" lookups. Each call creates a fresh dialog and points
     * the shared field at it.
     */
    public void checkEquipTag(String tagContent, String apiName) {
        dialog = new ProgressDialog(this);
        dialog.setMessage("資料處理中");
        dialog.show();
        JSONObject params = new JSONObject();
        try {
            params.put("type", "3");
            params.put("uuid", tagContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient apiClient = new ApiClient(this);
        apiClient.postCheck(apiName, appSession.getTargetUrlBase(), params, appSession.getAccessToken());
    }


    /**
     * Body fields: action "a", the tag content, and the equipment uuid as bas_uuid. The shown
     * dialog stays up until a reply handler dismisses it.
     */
    public void addEquipTag(String tagContent, String equipUUID) {
        dialog = new ProgressDialog(this);
        dialog.setMessage("資料處理中");
        dialog.show();
        JSONObject params = new JSONObject();
        try {
            params.put("action", "a");
            params.put("tag_content", tagContent);
            params.put("bas_uuid", equipUUID);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient apiClient = new ApiClient(this);
        apiClient.postAddTag(appSession.getTargetUrlBase(), params, appSession.getAccessToken());
    }

    /**
     * Uses the fixed name "delEquipTag", so a success lands in the matching case below, which
     * dismisses the dialog and clears the tag in returnFragment.
     */
    public void deleteEquipTag(String tagContent) {
        dialog = new ProgressDialog(this);
        dialog.setMessage("資料處理中");
        dialog.show();
        JSONObject params = new JSONObject();
        try {
            params.put("action", "d");
            params.put("uuid", tagContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient apiClient = new ApiClient(this);
        apiClient.postAction("delEquipTag", appSession.getTargetUrlBase(), params, appSession.getAccessToken());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before initialize, because its fragment transactions target
        // containers in this layout.
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.models_equip_lend_borrow_return);
        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press (repeat count 0) is taken and finishes the activity through
        // onCancel; held-key repeats go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each branch wraps its UI work in runOnUiThread, which runs at once when already on the UI
     * thread and posts otherwise, so fragments and dialogs are touched only there.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject jsonObject) throws JSONException {

        AppLog.log(TAG, "ApiName = " + apiName + " para = " + para);

        switch (apiName) {

            case "borrow":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Requires dialog to have been set by an earlier checkEquipTag call.
                        dialog.dismiss();
                        try {

                            // An empty array makes getJSONObject(0) throw; the catch below prints
                            // it, and the dialog is already dismissed.
                            JSONObject responseObject = para.getJSONObject(0);
                            currentEquip = responseObject;

                            // Comparing against new JSONObject().toString(), which is "{}",
                            // detects an empty result and shows a "not found" alert instead of
                            // adding an item.
                            if (currentEquip.toString().equals(new JSONObject().toString())) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(EquipLendBorrowReturnActivity.this);
                                builder.setTitle(R.string.notice)
                                        .setMessage("沒有搜尋到任何設備")
                                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).show();
                            } else {
                                borrowFragment.addScannedEquip(currentEquip);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;

            case "return":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        try {
                            JSONObject responseObject = para.getJSONObject(0);
                            currentEquip = responseObject;

                            if (currentEquip.toString().equals(new JSONObject().toString())) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(EquipLendBorrowReturnActivity.this);
                                builder.setTitle(R.string.notice)
                                        .setMessage("沒有搜尋到任何設備")
                                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).show();
                            } else {
                                returnFragment.addItem(currentEquip);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;

            // setResult(RESULT_OK) tells the activity that started this screen that something
            // changed; no dialog is dismissed in this case.
            case "returnEquip":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        returnFragment.onItemReturned();
                        setResult(RESULT_OK);
                    }
                });

                break;
            case "addTag":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        try {
                            // A JSONException here is rethrown unchecked, on the UI thread.
                            JSONObject obj = para.getJSONObject(0);
                            returnFragment.updateSelectedItem(obj);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }

                    }
                });
                break;
            case "delEquipTag":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        returnFragment.removeTag();
                    }
                });

                break;
            case "setEquipTag":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        returnFragment.confirmAddTag();
                    }
                });
                break;
            default:

                // para.getJSONObject(0) is read before posting, so its JSONException leaves
                // onSuccess through the declared throws. Each entry of "reservelist" adds one line
                // to msg with the reserving user and the formatted lend and return times.
                // "check_ABC" is reported to the borrow fragment as "ABC".
                if (apiName.startsWith("check_")) {
                    JSONObject responseObject = para.getJSONObject(0);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String msg=responseObject.optString("msg");
                            JSONArray reserve_materials= responseObject.optJSONArray("reservelist");
                            if(reserve_materials!=null){

                                for (int i=0;i<reserve_materials.length();i++){

                                    try {
                                        JSONObject jsonObject = reserve_materials.getJSONObject(i);
                                        String reserve_user=jsonObject.optString("reserve_username");
                                        String e_lend_time=jsonObject.optString("e_lend_time");
                                        String e_return_time=jsonObject.optString("e_return_time");
                                        String arrangTime = String.format("%s 已於%s~%s預約", reserve_user,   DateTools.formatWithPattern(e_lend_time, true, "8"),   DateTools.formatWithPattern(e_return_time, true, "8"));
                                        msg=msg.concat("\n").concat(arrangTime);


                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            }
                            borrowFragment.onBorrowResult(apiName.replace("check_", ""), msg);
                        }
                    });
                }
                // A separate if rather than else-if, but no name can start with both "check_" and
                // "send_", so at most one branch runs.
                if (apiName.startsWith("send_")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            borrowFragment.onBorrowFinished();
                            setResult(RESULT_OK);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {

            // For "check_" names, the error goes to the borrow fragment as a result for that item
            // instead of an alert.
            if (apiName.startsWith("check_")) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            String result = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
                            // Keeps the text after the first colon: "E01:Not found" becomes "Not
                            // found". With no colon, indexOf gives -1, so the substring starts at
                            // 0 and the whole message is kept.
                            String errorMsg = result.substring(result.indexOf(":") + 1);

                            borrowFragment.onBorrowResult(apiName.replace("check_", ""), errorMsg);

                        } catch (Exception e) {
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // requests such as returnScanned and sendRequest open no progress dialog
                            if (dialog != null) {
                                dialog.dismiss();
                            }

                            // A reply without "message" falls back to the app's generic error
                            // string.
                            String result = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
                            String errorMsg = result.substring(result.indexOf(":") + 1);

                            new AlertDialog.Builder(EquipLendBorrowReturnActivity.this).setTitle(R.string.error)
                                    .setMessage(errorMsg)
                                    .setPositiveButton(R.string.confirm, null).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
