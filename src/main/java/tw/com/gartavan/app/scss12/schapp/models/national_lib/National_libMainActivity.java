/*
 * Shows a national library menu with scan and record entries, and allows the scan entry only after
 * a permission check on the server. onCreate registers the activity, sets the layout and calls
 * initialize. initialize loads the account, installs the toolbar, wires the clicks and sends a
 * lauth_check request through LibraryApi while a progress dialog is shown. The reply arrives in
 * onSuccess, which stores the server's valid flag in validValue. The scan click reads that field,
 * so scanning is refused until a reply with a value other than "0" has arrived, while the record
 * entry always opens.
 */
package tw.com.gartavan.app.scss12.schapp.models.national_lib;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.LibraryApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DialogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class National_libMainActivity extends NetworkStatusActivity
        implements ApiCallback, ActionListener  {
	/**
	 * Log tag is the text after the last dot of the full class name, so
	 * a.b.National_libMainActivity gives National_libMainActivity.
	 */
	private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

	private SchoolApp appSession;
	private AccountData userInfo;
	private ProgressDialog progressDialog;

	private LinearLayout scanLayout, recordLayout;
	/**
	 * Scan permission flag taken from the lauth_check reply; it stays "0" until onSuccess sets it,
	 * and also stays "0" when the reply has no "valid" key or the request fails.
	 */
	private String validValue = "0";

	private void initialize(){
		appSession = SchoolApp.getInstance();

		userInfo = AccountRepository.getInstance(this).getAccount();

		replaceTopFragment();

		//findviews
		findViews();
		//listener
		setListeners();
		// Sent last, after the account is loaded, because the request body is built from userInfo
		// fields.
		requestLauthCheck();
	}

	private void findViews(){
		scanLayout = findViewById(R.id.scan);
		recordLayout = findViewById(R.id.record);
	}

	private void setListeners(){
		scanLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the exact string "0" is refused with a message dialog; any other value
				// opens the scanning screen.
				if (getValidValue().equals("0")) {
					DialogHelper dialogHelper = new DialogHelper(National_libMainActivity.this);
					dialogHelper.buildMessageDialog("", "您沒有清點權限").show();
				} else {
					Intent intent = new Intent(National_libMainActivity.this, National_libActivity.class);
					startActivity(intent);
				}
			}
		});

		recordLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(National_libMainActivity.this, National_libRecordActivity.class);
				startActivity(intent);
			}
		});
	}

	private String getValidValue() {
		return this.validValue;
	}

	/**
	 * Show tool bar
	 */
	private void replaceTopFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
		String title = this.getString(R.string.national_lib_title_main);

		// An empty container gets a new toolbar, and an occupied one (for example a fragment
		// restored after recreation) has it replaced, so only one toolbar sits in modeltopLayout;
		// commitAllowingStateLoss lets the commit go through even after state has been saved.
		if (fragment == null) {
			ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 1));
			ft.commitAllowingStateLoss();
		} else {
			ft.replace(R.id.modeltopLayout,ToolbarFragment.newInstance(title, 1));
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public void onConfirm() { //偵錯誤對話窗onClick事件觸發之設定
	}

	@Override
	public void onCancel() { //偵錯誤對話窗onClick事件觸發之設定
		// Back key presses and onReset2 both end up here and close the screen.
		finish();
	}

	@Override
	public void onReset2() {
		onCancel();
	}

	/**
	 * The first argument "lauth_check" is the method name that onSuccess and onFailure switch on
	 * to recognise this reply.
	 */
	protected void requestLauthCheck() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.show();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("path", "oauth_data/service/web-library/lauth_check/select");
			jsonObject.put("idno", userInfo.getIdentity());
			jsonObject.put("role_type", userInfo.getRole());
			jsonObject.put("schno", userInfo.getSchno());
			jsonObject.put("seyear", userInfo.getSeyear());
			jsonObject.put("sesem", userInfo.getSesem());
		} catch (JSONException e) {
			// If a put fails, the request is still sent with whatever fields were added before the
			// failure.
			e.printStackTrace();
		}
		LibraryApi api = new LibraryApi(this);
		api.queryOrUpdateAppPath("lauth_check", userInfo.getIp(), jsonObject, appSession.getAccessToken());
	}

	@Override
	public void onFailure(JSONObject obj, String method) {
		// On failure only the dialog is closed; validValue keeps "0", so scanning stays refused.
		progressDialog.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// regis activity
		SchoolApp.getInstance().registerActivity(this);
		setContentView(R.layout.models_national_lib_main);
		initialize();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first press of a held back key closes the screen; repeated events fall through
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			onCancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSuccess(JSONArray objs, String method, JSONObject extra) throws JSONException {
		AppLog.verbose(tag, "ApiName = " + method + " para = " + objs);

		// Only lauth_check replies are handled here, so the progress dialog is dismissed either in
		// this branch or in onFailure.
		switch (method) {
			case "lauth_check":
				progressDialog.dismiss();

				// A reply extra of {"valid":"1"} enables scanning, and a missing key keeps "0".
				validValue = extra.has("valid") ? extra.getString("valid") : "0";
				break;
		}
	}
}
