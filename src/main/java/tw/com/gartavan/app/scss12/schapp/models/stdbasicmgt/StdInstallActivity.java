/*
 * Lists every class in the class list reply, each with how many parents have and have not
 * registered the app, and shows the sums over all classes at the top. onCreate sets the session
 * and layout; initData reads the account and class info, shows the toolbar, binds views, shows
 * zero totals and only then sends the request. A getClassList reply goes to showClassList, which
 * sums the per-class counts and builds ClassAdapter. Tapping a class opens StdInstall2Activity
 * with that class's id and name and a toolbar title for it.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.api.StdBasicApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.model.BaseClassInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class StdInstallActivity extends NetworkStatusActivity
		implements ApiCallback, ActionListener, TagSelectListener {

	/**
	 * Log tag is the simple class name, the text after the last dot of the full name.
	 */
	private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

	private RecyclerView recyclerView;

	private SchoolApp session;
	private LayoutInflater inflater;
	private String modelName, classId;

	private ClassAdapter adapter;

	private AlleTextView noDataText;

	private AlleTextView appCountText;

	private AlleTextView unregisteredCountText;

	private AccountData accountData;

	private void readIntentExtras() {
		Intent thisIntent = getIntent();

		modelName = thisIntent.getStringExtra("modelName");
		// The classid extra, when present, wins over the classId from the stored class info; when
		// absent classId becomes null.
		classId = thisIntent.hasExtra("classid") ? thisIntent.getStringExtra("classid") : null;
		AppLog.verbose(tag, "classid = " + classId);

		//添加顶部欄
		showModelFragment(modelName, 4);
	}

	/**
	 * Passes what StdInstall2Activity reads: the toolbar title (the stdmgt_title string plus a
	 * fixed suffix), the class number as classid and the class name as classname.
	 */
	private void openStudentList(String clsno, String clsname) {
		Intent i = new Intent(this, StdInstall2Activity.class);
		i.putExtra("modelName", getString(R.string.stdmgt_title).concat("-APP安裝統計"));
		i.putExtra("classid", clsno);
		i.putExtra("classname", clsname);
		startActivity(i);
	}

	private void initData() {
		accountData = AccountRepository.getInstance(this).getAccount();
		AppLog.verbose(tag, "accountData = "
				+accountData);

		inflater = LayoutInflater.from(this);

		BaseClassInfo baseClassInfo = AccountRepository.getInstance(this).getClassInfo(this);
		if (baseClassInfo != null) {
			classId = baseClassInfo.getClassId();
		}

		readIntentExtras();

		bindViews();
		setupListeners();

		// Zero totals are shown until a reply arrives, and stay if the reply is empty or the
		// request fails.
		showEmptyCounts();

		// Sent after bindViews, so the views that showClassList writes to are already bound.
		loadClassList();
	}

	private void showEmptyCounts() {
		appCountText.setText(String.format("家長已註冊APP%d人", 0));
		unregisteredCountText.setText(String.format("未註冊%d人", 0));
	}

	/**
	 * Sums the two count fields over all classes, e.g. classes with 3/5 and 2/1 installed/not
	 * installed give totals 5 and 6.
	 */
	private void showClassList(JSONArray result) throws JSONException {
		// An empty reply returns here, keeping the zero totals and the no-data text that onSuccess
		// has just hidden.
		if (result.length() < 1) return;
		//適配器;//显示条目设定;
		List<JSONObject> classes = new ArrayList<>();

		int installedCount = 0,  notInstalledCount = 0;

		for (int i = 0; i < result.length(); i++) {
			classes.add(result.getJSONObject(i));

			// getInt throws JSONException when a class lacks either field or it is not a number;
			// the totals and list then stay unchanged and the exception propagates out of
			// onSuccess.
			installedCount += result.getJSONObject(i).getInt("app_installed");
			notInstalledCount += result.getJSONObject(i).getInt("app_notinstalled");
		}

		appCountText.setText(String.format("家長已註冊APP%d人", installedCount));
		unregisteredCountText.setText(String.format("未註冊%d人", notInstalledCount));

		if (classes.size() == 0) {
			//无数据;
			noDataText.setVisibility(View.VISIBLE);
		} else {
			noDataText.setVisibility(View.GONE);
		}
		AppLog.verbose(tag, "data = " + classes);
		adapter = new ClassAdapter(this, classes);
		// A span count of 1 gives a single-column list.
		recyclerView.setLayoutManager(new GridLayoutManager(this, 1));/*这里是布局管理器，这里是几列*/
		recyclerView.setAdapter(adapter);
	}

	private void bindViews() {
		noDataText = findViewById(R.id.nodata);
		appCountText = findViewById(R.id.std_appText1);
		unregisteredCountText = findViewById(R.id.std_appText2);
		recyclerView = findViewById(R.id.std_appRecyclerView1);
	}

	private void setupListeners() {
	}

	/**
	 * 添加顶部Fragment欄
	 *
	 * @param modelName
	 */
	private void showModelFragment(String modelName, int btn_top_type) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Adds the toolbar if the container is empty, else replaces it, so repeated calls keep one
		// toolbar; commitAllowingStateLoss avoids an exception after state is saved.
		if (fm.findFragmentById(R.id.modeltopLayout) == null) {
			transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(modelName, btn_top_type));
			transaction.commitAllowingStateLoss();
		} else {
			transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(modelName, btn_top_type));
			transaction.commitAllowingStateLoss();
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
		onCancel();
	}

	@Override
	public void onTagSelected(int objectId) {

	}


	protected void loadClassList() {
		JSONObject pData = new JSONObject();
		try {

			// The request body is just {"app":"true"}, with no class id.
			pData.put("app", "true");

			// Reads the URL base and token from session, which onCreate sets first; a successful
			// reply is handled in onSuccess under the name getClassList.
			new StdBasicApi(this).fetchClassList(session.getTargetUrlBase(), pData, session.getAccessToken());

		} catch (Exception e) {
			// Errors building or sending the request are only printed, leaving the zero totals on
			// screen.
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(JSONObject jsonObject, String ApiName) {

		try {
			String error = getString(R.string.unkoown_error);
			if (jsonObject.has("message"))
			{
				error = jsonObject.getString("message");
			}
			// Keeps the text after the first colon, so "401:Unauthorized" shows "Unauthorized";
			// with no colon the whole message stays.
			error = error.substring(error.indexOf(":") + 1);
			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(error)
					.setPositiveButton(R.string.confirm, null).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = SchoolApp.getInstance();
		session.registerActivity(this);

		setContentView(R.layout.activity_std_app);
		initData();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event finishes the activity; key repeats go to the default handler.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onCancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSuccess(JSONArray jsonArray, String ApiName, JSONObject dataObj) throws JSONException {
		AppLog.verbose(tag, "ApiName = " + ApiName + " para = " + jsonArray);

		switch (ApiName) {
			case "getClassList":
				// Hidden first, so an empty reply, which showClassList ignores, leaves no no-data
				// text showing.
				noDataText.setVisibility(View.GONE);
				showClassList(jsonArray);
				break;
		}
	}

	/**
	 * Each row shows a class name and its two counts; the JSON objects come straight from the
	 * reply.
	 */
	public class ClassAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private final LayoutInflater inflater;
		private final List<JSONObject> classes;

		public ClassAdapter(Context context, List<JSONObject> classes) {
			this.inflater = LayoutInflater.from(context);
			this.classes = classes;
		}

		@Override
		public int getItemCount() {
			return classes.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ClassViewHolder classViewHolder = (ClassViewHolder) holder;
			try {
				JSONObject classObj = classes.get(position);
				// Missing fields fall back to "" or 0 here, unlike showClassList, which throws on
				// missing counts.
				String classid = classObj.has("classid") ? classObj.getString("classid") : "";
				String classname = classObj.has("classname") ? classObj.getString("classname") : "";
				String year = classObj.has("year") ? classObj.getString("year") : "";
				int installed = classObj.has("app_installed") ? classObj.getInt("app_installed") : 0;
				int notInstalled = classObj.has("app_notinstalled") ? classObj.getInt("app_notinstalled") : 0;

				AppLog.verbose(tag, String.format("classname = %s", classname));

				classViewHolder.nameText.setText(classname);
				classViewHolder.installedCountText.setText(String.format("家長已註冊%d人", installed));
				classViewHolder.notInstalledCountText.setText(String.format("未註冊%d人", notInstalled));

				// The listener captures this row's classid and classname, which may be empty
				// strings, and passes them on to StdInstall2Activity.
				classViewHolder.itemLayout.setOnClickListener(view -> {
					try {
						onClassItemClicked(StdInstallActivity.this, classid, classname);
					} catch (Exception e) {
						e.printStackTrace();
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = inflater.inflate(R.layout.activity_std_app_item, parent, false);
			return new ClassViewHolder(itemView);
		}

		// 自定义 ViewHolder 类
		class ClassViewHolder extends RecyclerView.ViewHolder {
			RelativeLayout itemLayout;
			AlleTextView nameText, installedCountText, notInstalledCountText;

			ClassViewHolder(View itemView) {
				super(itemView);
				itemLayout = itemView.findViewById(R.id.app_itemLayout1);
				nameText = itemView.findViewById(R.id.app_itemText1);
				installedCountText = itemView.findViewById(R.id.app_itemText2);
				notInstalledCountText = itemView.findViewById(R.id.app_itemText3);
			}
		}
	}

	/**
	 * Package-level access to an activity's log tag.
	 */
	static String getTag(StdInstallActivity activity) {
		return activity.tag;
	}

	/**
	 * Forwards a row click to openStudentList.
	 */
	static void onClassItemClicked(StdInstallActivity activity, String clsno, String clsname) {
		activity.openStudentList(clsno, clsname);
	}

}
