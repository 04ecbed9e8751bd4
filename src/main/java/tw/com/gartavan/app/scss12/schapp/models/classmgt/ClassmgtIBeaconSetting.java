/*
 * Lets the user edit the location label of each iBeacon group and save the changes. On creation,
 * loadBeaconList requests the list, and the "getIBeaconList" reply fills beacons and
 * beaconListLayout in the same order, one inflated row per record, so row i belongs to
 * beacons.get(i). Confirming runs saveBeaconChanges, which collects changed, non-blank locations
 * and passes them to uploadBeaconChanges. That method sends one insert request per change and sets
 * pendingSaves to the number of entries. Each "insertIBeaconList" success counts down, and the one
 * that reaches zero closes the screen; a failure stops the countdown and keeps the screen open.
 */
package tw.com.gartavan.app.scss12.schapp.models.classmgt;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.ClassMgtApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class ClassmgtIBeaconSetting extends NetworkStatusActivity implements ApiCallback, ActionListener {

    private SchoolApp schoolSession;
    private ProgressDialog loadingDialog;
    private LayoutInflater inflater;
    private LinearLayout beaconListLayout;
    /**
     * Raw beacon records in display order; showBeaconList replaces the whole list rather than
     * appending to it.
     */
    private List<JSONObject> beacons = new ArrayList<>();
    // Number of save requests still awaiting a response
    private int pendingSaves = 0;

    /**
     * Walks every row and compares its edited location with the location stored in the matching
     * record, building an array of group number and new location pairs for the rows that differ.
     */
    private void saveBeaconChanges() {
        JSONArray edited = new JSONArray();

        for (int i = 0; i < beacons.size(); i++) {
            JSONObject updated = new JSONObject();
            JSONObject beacon = beacons.get(i);

            // Rows are read by position, which works because showBeaconList adds views and records
            // in the same order and the layout holds no other children.
            LinearLayout row = (LinearLayout) beaconListLayout.getChildAt(i);
            AlleTextView nameView = row.findViewById(R.id.tv_device_name);
            EditText locationEdit = row.findViewById(R.id.edit_device_location);

            String groupNumber = nameView.getText().toString();
            String newLocation = locationEdit.getText().toString();

            // A row is considered only while its displayed group number still matches the
            // record's; a mismatch skips the row without a message.
            if (groupNumber.equals(beacon.optString("group_number"))) {
                // One blank location aborts the whole save before any request is sent, even if the
                // other rows are valid.
                if(StringUtil.isBlank(newLocation)) {
                    Toast.makeText(this, "場地名稱請勿空白", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!newLocation.equals(beacon.optString("beacon_location"))) {
                    try {
                        // The key here is "location"; insertBeacon maps it to "beacon_location" in
                        // the request body.
                        updated.put("group_number", groupNumber);
                        updated.put("location", newLocation);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    edited.put(updated);
                }
            }
        }

        // Example: three rows where only the second location changed give a one-element array and
        // one request; no change at all gives the toast and sends nothing.
        if (edited.length() > 0) {
            uploadBeaconChanges(edited);
        } else {
            Toast.makeText(this, "無任何異動可儲存", Toast.LENGTH_SHORT).show();
        }
    }

    private void uploadBeaconChanges(JSONArray body) {
        loadingDialog.show();
        // The counter is set before any request is sent, so each reply counts down from the full
        // number whenever it arrives.
        pendingSaves = body.length();

        int i = 0;
        try {
            for (; i < pendingSaves; i++) {
                insertBeacon(body.optJSONObject(i).optString("group_number"), body.optJSONObject(i).optString("location"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If an exception ends the loop early, the expected reply count becomes the index
            // reached plus one instead of the full length.
            pendingSaves = i + 1;
        }
    }

    private void bindViews() {
        beaconListLayout = findViewById(R.id.IbeaconList);
    }

    private void setupTopBar() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment toolbar = fm.findFragmentById(R.id.modeltopLayout);
        String title = "iBeacon 管理";

        if (toolbar == null) {
            fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newCustomInstanceWithMenuText(title,0,"儲存"));
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newCustomInstanceWithMenuText(title,0,"儲存"));
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Clears both the record list and the layout before rebuilding, so positions stay aligned for
     * saveBeaconChanges. The group number goes into the text view and the location into the
     * editable field.
     */
    private void showBeaconList(JSONArray records) {
        beacons = new ArrayList<>();
        beaconListLayout.removeAllViews();

        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);

            View item = inflater.inflate(R.layout.item_classmgt_ibeacon, null);

            EditText locationEdit = item.findViewById(R.id.edit_device_location);
            AlleTextView groupNumber = item.findViewById(R.id.tv_device_name);

            String beaconLocation = record.optString("beacon_location");

            groupNumber.setText(record.optString("group_number"));
            locationEdit.setText(beaconLocation);

            beaconListLayout.addView(item);
            beacons.add(record);
        }
    }

    /**
     * Builds one request body per changed group; JSON or request-setup exceptions are only
     * printed.
     */
    private void insertBeacon(String groupNumber, String location) {
        try {
            JSONObject para = new JSONObject();
            para.put("group_number", groupNumber);
            para.put("beacon_location", location);

            ClassMgtApi api = new ClassMgtApi(ClassmgtIBeaconSetting.this);
            api.insertIbeacon("insertIBeaconList", schoolSession.getTargetUrlBase(), para, schoolSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
        saveBeaconChanges();
    }

    /**
     * Behaves the same as cancel: the screen closes without saving.
     */
    @Override
    public void onReset2() {
        onCancel();
    }

    protected void loadBeaconList() {
        ClassMgtApi api = new ClassMgtApi(ClassmgtIBeaconSetting.this);
        api.selectIbeacon("getIBeaconList", schoolSession.getTargetUrlBase(), new JSONObject(), schoolSession.getAccessToken());
    }

    @Override
    public void onFailure(JSONObject jsonobject, String apiName) {
        AppLog.log("fail", "ApiName = " + apiName + " para = " + jsonobject);
        // Failures of the list request are only logged and leave the screen as it is.
        if ("insertIBeaconList".equals(apiName)) {
            // Stop waiting for the remaining replies so a later success cannot close the screen
            pendingSaves = 0;
            loadingDialog.dismiss();
            Toast.makeText(this, "儲存失敗", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSuccess(JSONArray jsonarray, String apiName, JSONObject extra) {
        AppLog.log("success", "ApiName = " + apiName + " para = " + jsonarray);

        switch (apiName) {
            case "insertIBeaconList":
                // Each insert reply decrements the counter; the screen closes only after the last
                // one, and a failed insert goes to onFailure, which closes the dialog and keeps
                // the screen open.
                pendingSaves--;
                if (pendingSaves == 0) {
                    loadingDialog.dismiss();
                    Toast.makeText(this, "儲存完成", Toast.LENGTH_SHORT).show();
                    finish();
                }

                break;

            case "getIBeaconList":
                // The list arrives in extra under "beacon_groups", not in jsonarray; without that
                // key the current rows stay unchanged.
                if (extra.has("beacon_groups")) {
                    showBeaconList(extra.optJSONArray("beacon_groups"));
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_classmgt_ibeacon_setting);

        // The inflater, session and dialog are set up before bindViews and loadBeaconList, because
        // the reply handlers and the save path use them.
        inflater = LayoutInflater.from(this);
        schoolSession = SchoolApp.getInstance();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));

        bindViews();
        setupTopBar();
        loadBeaconList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A first back press closes the screen without saving; repeated key events from a held key
        // fall through to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            onCancel();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
