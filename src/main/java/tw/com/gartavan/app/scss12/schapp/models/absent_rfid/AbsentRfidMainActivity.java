/*
 * Main menu for RFID attendance. It shows record, sign and sync tiles and a badge with the number
 * of cached offline records. onCreate must load the account before findViews, because findViews
 * reads the role, which decides tile visibility and the record screen. A sync runs in this order:
 * the confirm dialog calls startSync, which shows the progress dialog and sends the whole cache as
 * JSON through uploadSignInfos. The API then calls back onSuccess, which clears the cache and
 * refreshes the badge, or onFailure; both dismiss the progress dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent_rfid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.AttendanceRfidApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AbsentCache;
import app.data.AccountRepository;
import app.model.AccountData;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class AbsentRfidMainActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {
	/**
	 * Simple class name used as the log tag, taken from the text after the last dot:
	 * "a.b.AbsentRfidMainActivity" gives "AbsentRfidMainActivity".
	 */
	private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
	private ProgressDialog progressDialog;
	private SchoolApp app;

	//取得點名紀錄、補簽名與同步標籤
	private LinearLayout recordLayout;
	private LinearLayout signLayout;
	private LinearLayout syncLayout;

	private LinearLayout recordCountLayout;
	private AlleTextView recordCountText;


	/**
	 * Set in onCreate; findViews and openTarget both read its role, so it must be loaded before
	 * either runs.
	 */
	private AccountData account;



	private void findViews() {
		//取得點名紀錄、補簽名與同步標籤
		recordLayout = findViewById(R.id.record);
		signLayout = findViewById(R.id.sign);
		syncLayout = findViewById(R.id.sync);
		
		// 如果不是學校，不會顯示 <補簽名/資料同步> 區塊
		if (!account.getRole().equals("sch")) {
			signLayout.setVisibility(View.GONE);
			syncLayout.setVisibility(View.GONE);
		}

		recordCountText = findViewById(R.id.recordCount);
		recordCountLayout = findViewById(R.id.recordCountLayout);
	}
	
	private void setClickListeners() {
		//點名紀錄、補簽名與同步
		recordLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTarget("record");
			}
		});
		signLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTarget("sign");
			}
		});
		syncLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSyncConfirmDialog();
			}
		});
	}


	/**
	 * The count comes from the cache each call. Only a positive count shows the badge, so 3 shows
	 * "3" while 0 hides the whole badge layout instead of showing "0".
	 */
	private void refreshRecordCount() {
		int count = AbsentCache.getInstance(this).count();
		if (count > 0) {
			recordCountLayout.setVisibility(View.VISIBLE);
			recordCountText.setText(String.valueOf(count));
		} else {
			recordCountLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Adds the toolbar when the container is empty, otherwise replaces it, so a restored fragment
	 * is swapped out rather than a second one stacked on top.
	 */
	private void showTopFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (fm.findFragmentById(R.id.modeltopLayout ) == null) {
			ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance("訪客管理", 4));
			ft.commit();
		} else {
			ft.replace(R.id.modeltopLayout, ToolbarFragment.newInstance("訪客管理", 4));
			ft.commit();
		}
	}

	/**
	 * 顯示「同步補簽記錄」確認對話框，
	 * 確定後才呼叫 startSync() 執行同步
	 */
	private void showSyncConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("確定同步補簽到紀錄回線上？");
		builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startSync();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * 載入離線補簽快取資料，讀取後送 API 上傳至伺服器：
	 * 1. 顯示同步進度對話框
	 * 2. 從 AbsentCache 取得所有待上傳補簽記錄
	 * 3. 呼叫 uploadSignInfos() 送 API
	 * 4. 完成後由 onSuccess 清空快取並 dismiss 進度條
	 */
	private void startSync() {
		// The dialog stays up until onSuccess or onFailure dismisses it.
		progressDialog.setMessage("資料同步中...");
		progressDialog.show();
		// All cached records go into one array, so a sync is a single request.
		JSONArray json = AbsentCache.getInstance(this).toJsonArray();
		AppLog.log(className, "data = " + json.length());
		uploadSignInfos(json);
	}

	private void openTarget(String tag) {

		Intent intent = new Intent();
		switch (tag) {
			// For "record", the role picks the screen: "sch" opens the school record screen, every
			// other role the student record screen.
			case "record" :
				//老師跟家長，進到紀錄頁面
				if (account.getRole().equals("sch")) {
					intent.setClass(this, AbsentRfidRecordActivity.class);
				} else {
					intent.setClass(this, AbsentRfidStdRecordActivity.class);

				}
				break;
			case "sign" :
				//學校老師，才有機會進到補簽頁面，如果不是老師，這2個選項會隱藏
				intent.setClass(this, AbsentRfidSignActivity.class);
				break;
		}

		startActivity(intent);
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered with the app singleton before the layout is set.
		SchoolApp.getInstance().registerActivity(this);

		setContentView(R.layout.models_absent_rfid_main);

		app = SchoolApp.getInstance();
		progressDialog = new ProgressDialog(this);

		// Loaded ahead of findViews and setClickListeners, which depend on the role.
		account = AccountRepository.getInstance(this).getAccount();
		AppLog.log(className, "accountData = " + account.getRole());

		showTopFragment();

		findViews();
		setClickListeners();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A held key sends repeats with counts above zero; those fall through to the default
			// handling.
			if (event.getRepeatCount() == 0) {// 非重複按讀取鍵才停止執行
				onCancel();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 每次回到此頁面時刷新離線紀錄徽章數量
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// onResume also runs right after onCreate, so the badge's first value is set here too.
		refreshRecordCount();
	}

	/**
	 * 同步補簽資料到伺服器
	 */
	protected void uploadSignInfos(JSONArray jsonArray) {
		// Payload shape is {"sign_infos": [...]}; the result comes back through this activity's
		// onSuccess or onFailure, since it is passed as the callback.
		JSONObject obj = new JSONObject();
		try {
			obj.put("sign_infos", jsonArray);
			AttendanceRfidApi api = new AttendanceRfidApi(this);
			api.updateRfidAbsentComplementForApp(app.getTargetUrlBase(), obj, app.getAccessToken());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSuccess(JSONArray jsonArray, String apiName, JSONObject dataObj) {
		AppLog.log(className, "ApiName = " + apiName + " para = " + jsonArray);
		// Only the complement upload is handled; other API names are just logged.
		switch (apiName) {
			case "rfid_absent_complement_for_app":
				Toast.makeText(this, "同步完成", Toast.LENGTH_LONG).show();
				// 清空快取，刷新徽章數量
				AbsentCache.getInstance(this).clearRecords();
				refreshRecordCount();
				progressDialog.dismiss();
				break;
		}
	}

	@Override
	public void onFailure(JSONObject dataObj, String apiName) {
		AppLog.log(className, "ApiName = " + apiName + " para = " + dataObj);
		// The cache is left untouched here, so the badge keeps its count after a failure.
		progressDialog.dismiss();
		Toast.makeText(this, "同步失敗", Toast.LENGTH_LONG).show();
	}
}
