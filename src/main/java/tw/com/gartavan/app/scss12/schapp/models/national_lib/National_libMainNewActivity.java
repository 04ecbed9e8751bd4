/*
 * Entry screen of the national library module, which either forwards elsewhere or builds a
 * personal summary and menu from a chain of server replies. onCreate forwards to LibActivity when
 * the session permissions contain national_lib_new. Otherwise initMain loads the account and sends
 * parents straight to the record screen; for other roles it shows the profile and starts
 * checkInsertToRead. Every reply comes back through onSuccess or onFailure, keyed by method name.
 * check_insert_to_read leads to lauth_check, whose inventory and overdue flags decide which menu
 * entries show, and whether getRecord and getLibraryDegree are requested or the user is sent to
 * the record screen instead. overdueFlag is shared between the lauth_check handler and
 * openOverdue.
 */
package tw.com.gartavan.app.scss12.schapp.models.national_lib;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import app.api.LibraryApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.library.LibraryHelper;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.library.LibActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class National_libMainNewActivity extends NetworkStatusActivity
        implements ApiCallback, ActionListener  {
	/**
	 * Log tag is the simple class name: the text after the last dot of the full name.
	 */
	private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

	private SchoolApp appSession;
	private AccountData userInfo;

	private LinearLayout recordLayout, degreeLayout, borrowLayout;
	private LinearLayout inventoryLayout, overdueLayout, iconLayout;
	private AlleTextView nameText, sexText, jobText, schoolText, degreeText, timeoutText, lineText;
	private AlleTextView recordCountText, borrowText;
	private ImageView picImage, img1Image, img2Image;
	/**
	 * Holds "1", "0" or another value from the lauth_check reply ("0" when the key is absent); it
	 * is null until that reply arrives, and openOverdue calls equals on it.
	 */
	private String overdueFlag;
	private Boolean fromMsg;

	/* common */
	private void openRecord() {
		Intent intent = new Intent(this, National_libRecordActivity.class);
		startActivity(intent);
	}

	private void openOverdue() {
		Intent intent = new Intent();

		// Flag "1" opens the overdue application screen. Any other value opens the class overdue
		// list, with the class number and name attached only when the account has class info.
		if (overdueFlag.equals("1")) { //逾期申請
			intent.setClass(this, National_libOverdueActivity.class );
		}
		else { //逾期學生
			intent.setClass(this , National_libOverdueClassActivity.class);
			BaseClassInfo clsInfo = getClassInfo();
			if (clsInfo != null) {
				intent.putExtra("clsno", clsInfo.getClassId());
				intent.putExtra("clsname", clsInfo.getClassName());
			}
		}

		startActivity(intent);
	}

	private BaseClassInfo getClassInfo(){
		BaseClassInfo classInfo = AccountRepository.getInstance(this).getClassInfo(this);
		return classInfo;
	}

	private void handleIntentMsg(){
		// When the screen was launched with fromMsg true, the overdue overview opens as soon as
		// this runs, which happens from the lauth_check handler.
		fromMsg = getIntent().getBooleanExtra("fromMsg", false);
		if (fromMsg) { //訊息推播時，自動跳至逾期總覽頁
			openOverdue();
		}
	}

	private void initMain(){
		appSession = SchoolApp.getInstance();

		userInfo = AccountRepository.getInstance(this).getAccount();
		AppLog.verbose(tag, "userdata = " + userInfo);

		replaceTopFragment();
		//findviews
		findViews();
		//listener
		setListeners();

		// Parents never see the summary: the record screen opens, this one closes and no request
		// is sent from here.
		if (userInfo.getRole().equals("par")) { //家長
			openRecord();
			finish();
		}
		else {
			showUserInfo();
			// Starts the request chain; every later step runs from onSuccess or onFailure.
			checkInsertToRead();
		}

	}

	private boolean isClassTeacher() {
		// Only the "sch" role can qualify.
		if (!userInfo.getRole().equals("sch")) { //非老師身份
			return false;
		}

		BaseClassInfo classInfo = getClassInfo(); // get classes
		String clsno = (classInfo != null) ? classInfo.getClassId() : null;

		// Needs a non-empty class id and a position name containing either of the two labels; for
		// example, an "sch" account with a class id but neither label in its position name returns
		// false.
		if (clsno != null && !clsno.equals("") && (userInfo.getPosname().contains("導師") || userInfo.getPosname().contains("級任"))) {
			AppLog.verbose(tag, "is class teacher");
			return true;
		} else {
			AppLog.verbose(tag, "is not class teacher");
			return false;
		}
	}

	private void showUserInfo(){
		// The picture URL is the session base URL followed by the account's picture path; if
		// loading fails, the default account icon is shown.
		String imgUrl = appSession.getTargetUrlBase() + userInfo.getPic();
		AppLog.verbose(tag, "imgPath = " + imgUrl);
		Glide.with(this).load(imgUrl)
				.error(R.drawable.icon_account_default)
				.into(picImage);

		nameText.setText(userInfo.getName());
		// The sex field is always hidden on this screen.
		sexText.setVisibility(View.GONE);
		jobText.setText(userInfo.getPosname());
		schoolText.setText(userInfo.getSchname());
	}

	private void findViews(){
		picImage = findViewById(R.id.libmain_pic);
		nameText = findViewById(R.id.libmain_name);
		sexText = findViewById(R.id.libmain_sex);
		jobText = findViewById(R.id.libmain_jobname);
		schoolText = findViewById(R.id.libmain_schname);

		recordLayout = findViewById(R.id.libmain_recordLayout);
		borrowLayout = findViewById(R.id.libmain_borrowLayout);
		degreeLayout = findViewById(R.id.libmain_degreeLayout);

		recordCountText = findViewById(R.id.libmain_record);
		degreeText = findViewById(R.id.libmain_degree);
		borrowText = findViewById(R.id.libmain_borrow);
		timeoutText = findViewById(R.id.libmain_timeout);

		img1Image = findViewById(R.id.libmain_img1);
		img2Image = findViewById(R.id.libmain_img2);
		lineText = findViewById(R.id.lineText);
		iconLayout = findViewById(R.id.libmain_iconLayout);

		inventoryLayout = findViewById(R.id.model_inventory);
		overdueLayout = findViewById(R.id.model_overdue);
	}

	private void setListeners(){
		inventoryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(National_libMainNewActivity.this, National_libActivity.class);
				startActivity(intent);
			}
		});

		overdueLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openOverdue();
			}
		});

		recordLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openRecord();
			}
		});

		borrowLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openRecord();
			}
		});
	}

	/**
	 * Uses only the first reply element: the history length is the total read, the reading length
	 * is the number currently borrowed, and reading entries due before today count as overdue. An
	 * empty array leaves all texts unchanged.
	 */
	private void showRecordCounts(JSONArray objs) throws JSONException { //借閱資訊顯示
		int overdue = 0;

		if (objs.length() < 1) {
            return ;
        }

		final JSONObject jsonObject = objs.getJSONObject(0);
		final JSONArray reading = jsonObject.getJSONArray("reading");
		final JSONArray history = jsonObject.getJSONArray("history");

		if (history == null) {
			recordCountText.setText("0本");
		}
		else {
			recordCountText.setText(String.valueOf(history.length()).concat("本"));
		}

		if (reading == null) {
			borrowText.setText("0本");
			timeoutText.setVisibility(View.GONE);
		}
		else { //逾期資訊
			borrowText.setText(String.valueOf(reading.length()).concat("本"));

			for (int i = 0; i < reading.length(); i++) {
				String date = reading.getJSONObject(i).getString("date_shd");
				// Keeps characters 0-3, 5-6 and 8-9, so a "yyyy-mm-dd" value becomes "yyyymmdd"; a
				// string shorter than ten characters throws here, outside the try, and ends the
				// method.
				date = String.format("%s%s%s", date.substring(0,4), date.substring(5,7), date.substring(8,10));

				try {
					// Both values are parsed as ints and compared numerically; a parse failure is
					// printed and that book is not counted as overdue.
					int today = Integer.parseInt(DateTools.currentTimestamp(8));
					int shdDate = Integer.parseInt(date);
					if (today > shdDate) {
						overdue += 1;
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}

			// For example, three borrowed books with one past due show "3本" and an overdue label
			// with count 1; zero overdue hides the label.
			if (overdue > 0) {
				timeoutText.setText(String.format("逾期%d本", overdue));
				timeoutText.setVisibility(View.VISIBLE);
			}
			else {
				timeoutText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Show tool bar
	 */
	private void replaceTopFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
		String title = this.getString(R.string.national_lib_title_main);

		// An empty container gets a new toolbar and an occupied one has it replaced, so one
		// toolbar remains in modeltopLayout.
		if (fragment == null) {
			ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
			ft.commitAllowingStateLoss();
		} else {
			ft.replace(R.id.modeltopLayout,ToolbarFragment.newInstance(title, 4));
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public void onConfirm() { //偵錯誤對話窗onClick事件觸發之設定
	}

	@Override
	public void onCancel() { //偵錯誤對話窗onClick事件觸發之設定
		finish();
	}

	@Override
	public void onReset2() {
		onCancel();
	}

	@Override
	public void onFailure(JSONObject obj, String method) {
		// Only a failed check_insert_to_read continues the chain, falling back to lauth_check with
		// posid; any other failure is ignored and the menus keep their layout defaults.
		switch (method) {
			case "check_insert_to_read":
				requestLauthCheck(true);
				break;
		}
	}

	protected void checkInsertToRead() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("method", "check_insert_to_read");
			jsonObject.put("schno", userInfo.getSchno());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LibraryApi api = new LibraryApi(this);
		// Goes to the session base URL, while lauth_check goes to the account's IP.
		api.selectLibraryPhoto("check_insert_to_read", appSession.getTargetUrlBase(), jsonObject, appSession.getAccessToken());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// regis activity
		SchoolApp.getInstance().registerActivity(this);

		setContentView(R.layout.activity_national_lib_main_new);

		// When the permission key is present, the user is forwarded to LibActivity with the
		// fromMsg extra and this screen closes; initMain never runs, so no request is sent from
		// here.
		if (SchoolApp.getInstance().getPermissions().containsKey("national_lib_new")) {
			Intent intent = new Intent(this, LibActivity.class);
			intent.putExtra("fromMsg", getIntent().getBooleanExtra("fromMsg", false));
			startActivity(intent);
			finish();
		}
		else {
			initMain();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			onCancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void requestDegree() { //國圖等級
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("idno", userInfo.getIdentity());
			jsonObject.put("keyword", "getPerDegree");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LibraryApi api = new LibraryApi(this);
		api.getLibraryDegree(appSession.getTargetUrlBase(), jsonObject, appSession.getAccessToken());
	}

	/**
	 * The body is empty; only the base URL and access token go with the request.
	 */
	protected void requestRecord() {
		JSONObject jsonObject = new JSONObject();
		LibraryApi api = new LibraryApi(this);
		api.getRecord(appSession.getTargetUrlBase(), jsonObject, appSession.getAccessToken());
	}

	protected void requestLauthCheck(boolean usePosid) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("path", "oauth_data/service/web-library/lauth_check/select");
			jsonObject.put("idno", userInfo.getIdentity());
			jsonObject.put("role_type", userInfo.getRole());

			// posid is added only when the check reply's value is not 1, or when the check request
			// failed.
			if (usePosid) {
				jsonObject.put("posid", userInfo.getPosid());
			}

			jsonObject.put("schno", userInfo.getSchno());
			jsonObject.put("seyear", userInfo.getSeyear());
			jsonObject.put("sesem", userInfo.getSesem());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LibraryApi api = new LibraryApi(this);
		api.queryOrUpdateAppPath("lauth_check", userInfo.getIp(), jsonObject, appSession.getAccessToken());
	}

	@Override
	public void onSuccess(JSONArray objs, String method, JSONObject extra) throws JSONException {
		AppLog.verbose(tag, "ApiName = " + method + " para = " + objs + " extra = " + extra);

		switch (method) {
			case "check_insert_to_read":
				// A missing or non-object first element is treated as an empty object, so optInt
				// gives 0 and the chain continues as if the value were 0.
				JSONObject result = objs.optJSONObject(0);
				if (result == null) {
					result = new JSONObject();
				}

				int value = result.optInt("value");
				// A value of 1 switches LibraryHelper's base URL setting and sends lauth_check
				// without posid; any other value, including a missing one, sends it with posid.
				LibraryHelper.setBaseUrl(value == 1);
				requestLauthCheck(value != 1); // insert to read => lauth_check without posid
				break;
			case "getRecord":
				showRecordCounts(objs);
				break;
			case "getLibraryDegree":
				String degree = "";

				// Reads the first element, so an empty reply array throws JSONException here; a
				// missing or empty degree_name is shown as "---". The degree row and its separator
				// become visible only when this reply arrives.
				if (objs.getJSONObject(0).has("degree_name")) { //等級
					degree = objs.getJSONObject(0).getString("degree_name");
				}

				if (degree.equals("")) {
					degree = "---";
				}

				degreeLayout.setVisibility(View.VISIBLE);
				lineText.setVisibility(View.VISIBLE);
				degreeText.setText(degree);
				break;

			case "lauth_check":
				String inventory = extra.has("inventory") ? extra.getString("inventory") : "0";
				overdueFlag = extra.has("overdue") ? extra.getString("overdue") : "0";
				// overdueFlag is assigned before this call because handleIntentMsg may call
				// openOverdue, which reads it.
				handleIntentMsg();

				if (inventory.equals("1")) { //圖書館清點選單顯示
					inventoryLayout.setVisibility(View.VISIBLE);
				}
				else {
					inventoryLayout.setVisibility(View.GONE);
				}

				// The inventory entry is forced hidden under one specific package name, whatever
				// the flag says.
				if (getPackageName().equals("tw.com.gartavan.app.scss12.hualienschapp")) {
					inventoryLayout.setVisibility(View.GONE);
				}

				// The overdue entry shows for flag "1" or for a class teacher; isClassTeacher may
				// be evaluated again in the next condition.
				if (overdueFlag.equals("1") || isClassTeacher()) { //逾期總覽選單顯示
					overdueLayout.setVisibility(View.VISIBLE);
				}
				else {
					overdueLayout.setVisibility(View.GONE);
				}

				// If the inventory or overdue flag is not "0", or the user is a class teacher,
				// record counts and degree are loaded and the screen stays; for example, both
				// flags "0" for a non-class-teacher opens the record screen and closes this one.
				if (!inventory.equals("0") || !overdueFlag.equals("0") || isClassTeacher()) { //顯示圖書館
					requestRecord();
					requestDegree();
					break;
				}

				openRecord();
				finish();
				break;
		}
	}
}
