/*
 * Shows the students of one class whose parents have not registered the app, with totals of
 * registered and unregistered parents above the list. onCreate takes the shared SchoolApp session
 * and sets the layout, then initData reads the account and class info, shows the toolbar and sends
 * the class student list request through StdBasicApi. A reply named getClassStdList goes to
 * showStudentList, which counts the entries, keeps only the unregistered ones and hands them to
 * StudentAdapter. Tapping a row opens StdInfoActivity for that student's idno; the back key,
 * onCancel and onReset2 all finish the activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

public class StdInstall2Activity extends NetworkStatusActivity
		implements ApiCallback, ActionListener, TagSelectListener {

	/**
	 * Log tag is the text after the last dot, so a.b.StdInstall2Activity gives
	 * StdInstall2Activity; a name with no dot gives index -1 + 1 = 0, keeping the whole name.
	 */
	private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

	private RecyclerView recyclerView;//布局里使用的是recyclerView
	private StudentAdapter adapter;

	private SchoolApp session;
	private LayoutInflater inflater;
	private String modelName, classId;

	private AlleTextView appCountText;
	private AlleTextView unregisteredCountText;

	private AlleTextView noDataText;	//无数据显示的所要显示的没有资料用的;



	private AccountData accountData;
	private String className;

	private void readIntentExtras() {
		Intent thisIntent = getIntent();

		modelName = thisIntent.getStringExtra("modelName");
		// This overwrites any classId taken from the stored class info in initData, so without a
		// classid extra the request is sent with a null class.
		classId = thisIntent.hasExtra("classid") ? thisIntent.getStringExtra("classid") : null;
		className = thisIntent.getStringExtra("classname");
		AppLog.verbose(tag, "classid = " + classId);

		//添加顶部欄
		showModelFragment(modelName, 4);

		// The reply is shown by showStudentList, which writes to the view fields set in bindViews;
		// initData calls bindViews only after this method returns.
		loadClassStudents(classId);
	}

	private void openStudentInfo(String idno) {
	    Intent i = new Intent(this, StdInfoActivity.class);
		i.putExtra("idno", idno);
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

	}

	/**
	 * Counts every entry but keeps only the unregistered ones for the list, e.g. [{app:"1"},
	 * {app:"0"}, {}] gives 1 registered, 2 unregistered and a two-row list.
	 */
	private void showStudentList(JSONArray result) throws JSONException {
		// An empty reply returns here, so the counts, the no-data text and any earlier adapter are
		// left as they were.
		if (result.length() < 1) return;
		List<JSONObject> data = new ArrayList<>();
		int appCount = 0,  unregCount = 0;
		String isApp;
		for (int i = 0; i < result.length(); i++) {
			// A missing app field counts as "0"; only the exact string "1" counts as registered,
			// any other value as unregistered.
			isApp = result.getJSONObject(i).has("app") ? result.getJSONObject(i).getString("app") : "0";
			if (isApp.equals("1")) {
				appCount++;
			}
			else {
				unregCount++;
				data.add(result.getJSONObject(i));
			}

		}
		appCountText.setText(String.format("家長已註冊APP%d人", appCount));
		unregisteredCountText.setText(String.format("未註冊%d人", unregCount));
		//適配器;

		if (data.size() == 0) {
			noDataText.setVisibility(View.VISIBLE);
		} else {
			noDataText.setVisibility(View.GONE);
		}

		AppLog.verbose(tag, "data = " + data);
		adapter = new StudentAdapter(this, data);
		recyclerView.setLayoutManager(new GridLayoutManager(this, 1));//这里是布局管理器，这里是几列
		recyclerView.setAdapter(adapter);
	}



	private void bindViews() {
		appCountText = findViewById(R.id.std_app2Text1);
		unregisteredCountText = findViewById(R.id.std_app2Text2);
		recyclerView = findViewById(R.id.std_app2RecyclerView1);
		noDataText = findViewById(R.id.nodata);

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
		// The first call adds the toolbar to the empty container; later calls replace the existing
		// fragment, so only one toolbar is shown.
		if (fm.findFragmentById(R.id.modeltopLayout) == null) {
			transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(modelName, btn_top_type));
			// commitAllowingStateLoss does not throw if the activity state has already been saved;
			// the change may then be lost when the activity is restored.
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


	protected void loadClassStudents(String classid) {
		JSONObject pData = new JSONObject();
		try {
			// org.json's put removes the key when the value is null, so a null classid sends only
			// the app flag.
			pData.put("clsno", classid);
			pData.put("app", "true");

			// Reads the URL base and access token from session, which onCreate sets before
			// initData; a successful reply is handled in onSuccess under the name getClassStdList.
			new StdBasicApi(this).fetchClassStdList(session.getTargetUrlBase(), pData, session.getAccessToken());

		} catch (Exception e) {
			// A failure to build or send the request is only printed, so no list and no message
			// are shown.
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
			// Keeps the text after the first colon, e.g. "E01:Token expired" becomes "Token
			// expired"; with no colon indexOf returns -1 and the whole text is kept.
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

		setContentView(R.layout.activity_std_app2);//这里是布局
		initData();//这里是初始化
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is handled here; repeats from a held key fall through to the
		// default handling.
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
			case "getClassStdList":
				showStudentList(jsonArray);
				break;
		}
	}




	/**
	 * Binds each unregistered student's JSON object to one row; the list is fixed at construction
	 * and showStudentList swaps in a whole new adapter.
	 */
	public class StudentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private final LayoutInflater inflater;
		private final List<JSONObject> items;

		public StudentAdapter(Context context, List<JSONObject> items) {
			this.inflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}


		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			StudentViewHolder studentViewHolder = (StudentViewHolder) holder;
			try {
				JSONObject item = items.get(position);

				String birthday = item.optString("birthday");
				String no = item.optString("no");
				String ename = item.optString("ename");
				String sex = item.optString("sex");
				String name = item.optString("name");

				String id = item.optString("id");
				String stdno = item.optString("stdno");
				String app = item.optString("app");
				String idno = item.optString("idno");

				studentViewHolder.photoImage.setImageResource(R.drawable.icon_account_default);
				// Uses the outer activity's className, so class 301, seat 5, student A shows " 301
				// 5號 A "; optString gives "" for any missing field.
				studentViewHolder.nameText.setText(String.format(" %s %s號 %s ", className, no, name));
				studentViewHolder.genderText.setText(sex);

				// Only the exact text 男 gets the blue color; any other value, including an empty
				// sex, gets the pink one.
				if (sex.equals("男")) {
					studentViewHolder.genderText.setTextColor(Color.parseColor("#4c7fe0"));
				}
				else {
					studentViewHolder.genderText.setTextColor(Color.parseColor("#ff769b"));
				}
				// The status is the same fixed text on every row, since showStudentList passes
				// only unregistered students.
				studentViewHolder.statusText.setText("尚未綁定");

				// The listener captures this row's idno; a missing idno is passed on as an empty
				// string.
				studentViewHolder.itemLayout.setOnClickListener(view -> {
					try {
						onStudentItemClicked(StdInstall2Activity.this, idno);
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
			View itemView = inflater.inflate(R.layout.activity_std_app2_item, parent, false);
			return new StudentViewHolder(itemView);
		}

		// 定义内部ViewHolder类
		class StudentViewHolder extends RecyclerView.ViewHolder {
			AlleTextView nameText, genderText, statusText;
			ImageView photoImage;
			LinearLayout itemLayout;

			StudentViewHolder(View itemView) {
				super(itemView);
				nameText = itemView.findViewById(R.id.app2_itemText1);
				genderText = itemView.findViewById(R.id.app2_itemText2);
				statusText = itemView.findViewById(R.id.app2_itemText3);
				photoImage = itemView.findViewById(R.id.app2_itemImg1);
				itemLayout = itemView.findViewById(R.id.app2_itemLayout1);
			}
		}
	}

	static String getClassName(StdInstall2Activity activity) {
        return activity.className;
    }

	/**
	 * Static entry used by the row click; it forwards to openStudentInfo.
	 */
	static void onStudentItemClicked(StdInstall2Activity activity, String idno) {
	    activity.openStudentInfo(idno);
    }

}
