/*
 * Shows the devices registered to the signed-in account and lets the user remove one.
 * requestDeviceList asks the app server for the list, and the reply comes back through onSuccess
 * as "getUserDevice", which replaces deviceList and refreshes the adapter. Tapping a row's icon
 * and confirming sends a delete for that device's "eid". The "deleteUserDevice" reply closes the
 * progress dialog opened by sendDeleteRequest and fetches the list again, while failures show the
 * server's "message" in a dialog.
 */
package tw.com.gartavan.app.scss12.schapp.homepage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.api.AppServerApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionListener;
import app.core.SchoolApp;
import app.core.AppLog;
import app.core.ToolbarFragment;
import app.core.AutoDismissProgressDialog;
import app.callback.ApiCallback;
import app.model.AccountData;
import app.data.AccountRepository;
import app.base.NetworkStatusActivity;
import app.util.DateTools;

public class DeviceManagerActivity extends NetworkStatusActivity implements
    ActionListener, ApiCallback {

  /**
   * Log tag: the class name after the last dot.
   */
  private final String className = this.getClass().getName().substring(this.getClass().getName()
      .lastIndexOf(".") + 1);
  private SchoolApp apiSession;
  private AccountData userInfo;
  private RecyclerView recyclerView;
  private DeviceAdapter deviceAdapter;
  private List<JSONObject> deviceList = new ArrayList<>();
  /**
   * Created by sendDeleteRequest and dismissed in onSuccess when the delete reply arrives.
   */
  private AutoDismissProgressDialog loadingDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    SchoolApp.getInstance().registerActivity(this);
    setContentView(R.layout.activity_setting);
    initialize();
  }

  /**
   * The adapter is created before setupRecyclerView attaches it, and the device list is requested
   * only after the list view is set up.
   */
  private void initialize() {
    apiSession = SchoolApp.getInstance();
    userInfo = AccountRepository.getInstance(this).getAccount();
    deviceAdapter = new DeviceAdapter(this);

    setupToolbar();
    setupRecyclerView();

    setupListeners();

    requestDeviceList();
  }

  private void setupRecyclerView() {
    recyclerView = findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(deviceAdapter);
  }

  private void setupListeners() {

  }

  /**
   * Replaces deviceList with the server's array. A non-object element throws out to onSuccess and
   * leaves deviceList holding the partly filled new list.
   */
  private void loadDevices(JSONArray devices) throws JSONException {
    JSONObject device;

    deviceList = new ArrayList<>();
    for (int i = 0; i < devices.length(); i++) {
      device = devices.getJSONObject(i);
      deviceList.add(device);
    }
    deviceAdapter.notifyDataSetChanged();
  }

  /**
   * The toolbar is added once and replaced afterwards, so only one sits in the container.
   */
  private void setupToolbar() {
    final FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    if (fm.findFragmentById(R.id.modeltopLayout) == null) {
      ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("裝置管理", 4));
      ft.commitAllowingStateLoss();
    } else {
      ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("裝置管理", 4));
      ft.commitAllowingStateLoss();
    }
  }

  public class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;

    public DeviceAdapter(Context context) {
      this.inflater = LayoutInflater.from(context);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      final View view = inflater.inflate(R.layout.menulist_child_item2, parent, false);

      return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      final JSONObject device = deviceList.get(position);
      final DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;
      // Each row shows "typeno" as its title and the formatted "reg_time" as its last-login line.
      String deviceName = device.optString("typeno");
      String deviceId = device.optString("deviceid");
      String content = DateTools.formatWithPattern(
          device.optString("reg_time"), false, "8");
      content = String.format("%s 最後登入", content);

      // The row whose "deviceid" matches this device's id gets a suffix and red text. Other rows
      // are set back to black because a recycled holder may still carry the red colour.
      if (deviceId.equals(SchoolApp.getInstance()
          .getDeviceId())) {
        deviceName = deviceName.concat("(本裝置)");
        deviceHolder.titleText.setTextColor(Color.RED);
      } else {
        deviceHolder.titleText.setTextColor(Color.BLACK);
      }

      deviceHolder.titleText.setText(deviceName);
      deviceHolder.contentText.setText(content);
    }

    @Override
    public int getItemCount() {
      return deviceList.size();
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {

      AlleTextView titleText, contentText, iconButton;
      RelativeLayout layoutRoot;

      DeviceViewHolder(View itemView) {
        super(itemView);

        layoutRoot = itemView.findViewById(R.id.layout);
        iconButton = itemView.findViewById(com.youth.banner.R.id.icon);
        titleText = itemView.findViewById(R.id.titleText);
        contentText = itemView.findViewById(R.id.contentText);

        // The row position is read only when Confirm is tapped, then passed to deleteDeviceAt.
        iconButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            new AlertDialog.Builder(DeviceManagerActivity.this)
                .setTitle(R.string.notice)
                .setMessage("確認刪除?")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    deleteDeviceAt(DeviceAdapter.this.getActivity(),
                        getAdapterPosition());
                  }
                })
                .setNeutralButton(R.string.cancel, null)
                .show();
          }
        });
      }
    }

    /**
     * Gives the inner holder the enclosing activity for the static deleteDeviceAt call.
     */
    final DeviceManagerActivity getActivity() {
      return DeviceManagerActivity.this;
    }
  }

  /**
   * Forwards to the activity's sendDeleteRequest for the given list position.
   */
  static void deleteDeviceAt(DeviceManagerActivity activity,
      int position) {
    activity.sendDeleteRequest(position);
  }

  /**
   * Shows the progress dialog, then sends the chosen row's "eid" along with app, device, token,
   * domain and identity values. A JSONException is only printed; the request is still sent with
   * whatever keys were added before the error. The dialog is closed in onSuccess.
   */
  private void sendDeleteRequest(int position) {
    loadingDialog = new AutoDismissProgressDialog(this);
    loadingDialog.show();
    JSONObject device = deviceList.get(position);
    final JSONObject params = new JSONObject();
    try {
      params.put("eid", device.get("eid"));
      params.put("appid", apiSession.getAppId());
      params.put("deviceid", apiSession.getDeviceId());
      params.put("access_token",
          userInfo.getAccessToken());
      params.put("domain", apiSession.getDomain());
      params.put("idno", userInfo.getIdentity());
      params.put("version_id", getString(R.string.maintain_version_id));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    new AppServerApi(this).deleteUserDevice(apiSession.getApiUrl(), params);
  }

  @Override
  public void onConfirm() {

  }

  @Override
  public void onCancel() {
    this.finish();
  }

  @Override
  public void onReset2() {

  }

  /**
   * The reply arrives through onSuccess as "getUserDevice"; any exception while building or
   * sending the request is only printed.
   */
  protected void requestDeviceList() {
    try {
      final JSONObject params = new JSONObject();
      params.put("idno", userInfo.getIdentity());
      params.put("appid", apiSession.getAppId());
      params.put("version_id", getString(R.string.maintain_version_id));
      params.put("deviceid", apiSession.getDeviceId());
      new AppServerApi(this).fetchUserDevice(apiSession.getApiUrl(), params);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A reply without a string "message" makes getString throw, so no dialog is shown and the trace
   * is printed.
   */
  @Override
  public void onFailure(JSONObject para, String apiName) {
    AppLog.log(className, "ApiName = " + apiName + " para = " + para);
    switch (apiName) {
    }

    try {
      new androidx.appcompat.app.AlertDialog.Builder(this)
          .setTitle(R.string.notice)
          .setMessage(para.getString("message"))
          .setPositiveButton(R.string.confirm, null)
          .show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onSuccess(JSONArray para, String apiName, JSONObject extras) throws JSONException {
    AppLog.log(className, "ApiName = " + apiName + " para = " + para);

    // Other API names are ignored. A delete reply does not edit deviceList locally; the list is
    // fetched again so it matches the server.
    switch (apiName) {
      case "getUserDevice":
        loadDevices(para);
        break;
      case "deleteUserDevice":
        loadingDialog.dismiss();
        requestDeviceList();
        break;
    }
  }
}
