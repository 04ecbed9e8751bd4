/*
 * Shows one activity's class details and its list of lesson dates. The caller passes the activity
 * as a JSON string extra named "data". onCreate parses it, fills the header views, then asks
 * StdChkApi for the lesson dates keyed by the class code. The reply arrives through onSuccess,
 * which for "getActlsn" copies the dates into timeItems and attaches a TimeListAdapter that reads
 * that shared list. Failures show the server message in a dialog, and the back key, cancel and
 * reset all finish the activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.act_register;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.api.StdChkApi;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class ActTimeListActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, TagSelectListener {

	/**
	 * Keeps the class name after the last dot, for example "ActTimeListActivity" from the full
	 * name, and uses it as the log tag.
	 */
	private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
	private SchoolApp session;
	private AccountData userInfo;
	private AlleTextView noDataText;
	private AlleTextView classNameText;                 //班級名稱
	private AlleTextView actNameText;                 //社團名稱
	private AlleTextView weekText;                 //上課時間
	private RecyclerView timeList;

	/**
	 * Shared with the inner adapter, which reads this field on every count and bind call, so
	 * replacing the list here is seen by any adapter set afterwards.
	 */
	private ArrayList<JSONObject> timeItems = new ArrayList<>();
	private JSONObject actData;

	private TimeListAdapter adapter;

	private final String emptyString = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = SchoolApp.getInstance();
		session.registerActivity(this);
		setContentView(R.layout.models_act_register_act_time_list);
		setUp();

	}

	/**
	 * Order matters: actData must be parsed before bindActInfo and loadTimeList read it, and
	 * findViews must run before any view is filled.
	 */
	private void setUp() {
		userInfo = AccountRepository.getInstance(this).getAccount();
		adapter = new TimeListAdapter(this);
		readIntentData();
		setTitleFragment("校園活動");
		findViews();
		setUpListeners();
		bindActInfo();
		loadTimeList();
	}

	/**
	 * Only the first element of the reply is read. An empty reply shows an error dialog and leaves
	 * the current list untouched.
	 */
	private void bindTimeList(JSONArray para) throws JSONException {
		if (para.length() < 1) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.error).setMessage("課程資料回傳失敗")
					.setPositiveButton(R.string.confirm, null).show();
		} else {
			JSONArray lsnDates = new JSONArray();
			// Starts a new list so that a repeated reply replaces the rows instead of adding to
			// them.
			timeItems = new ArrayList<>();
			JSONObject item = para.getJSONObject(0);

			if (item.has("lsn_date")) {
				lsnDates = item.getJSONArray("lsn_date");
			}

			for (int x = 0; x < lsnDates.length(); x++) {
				JSONObject data = lsnDates.getJSONObject(x);
				// Each row gets a false "check" flag before it is shown.
				data.put("check", false);
				timeItems.add(data);
			}

			// A new adapter bound to the RecyclerView makes it redraw from the freshly built
			// timeItems.
			TimeListAdapter adapter = new TimeListAdapter(this);
			timeList.setAdapter(adapter);
			if (timeItems.size() < 1) {
				noDataText.setVisibility(View.VISIBLE);
			} else {
				noDataText.setVisibility(View.GONE);
			}

		}

	}

	private void bindActInfo() {
		try {
			// Missing keys fall back to an empty string, or to 0 for the order.
			String classname =  actData.has("clsname")? actData.getString("clsname") : emptyString;       //班級名稱
			String libName =  actData.has("actname")? actData.getString("actname") : emptyString;                     //社團名稱
			int clsorder =  actData.has("cls_order")? actData.getInt("cls_order") : 0;            //上課順序
			String timeZone =  actData.has("clstimes_period")? actData.getString("clstimes_period") : emptyString;
			// Each "/" starts a new line, so a period made of two slots separated by "/" shows one
			// slot per line.
			timeZone = timeZone.replaceAll("/", "\n");
			// Order 3 with class name "A" gives "3 A".
			String className = String.format("%d %s", clsorder, classname);

			classNameText.setText(className);
			actNameText.setText(libName);
			weekText.setText(timeZone);
			// The remainder is 0 to 3: a six-character name gives 6 % 4 = 2 and a green
			// background, while remainders 0 and 1 fall through to tiffany.
			actNameText.setBackgroundResource(getBackgroundRes(libName.length()%4));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void findViews() {
		noDataText = (AlleTextView) findViewById(R.id.nodata);
		classNameText = (AlleTextView) findViewById(R.id.nameText);
		actNameText = (AlleTextView) findViewById(R.id.libText);
		weekText = (AlleTextView) findViewById(R.id.weekText);
		timeList = findViewById(R.id.listRecycle);

		LinearLayoutManager lm = new LinearLayoutManager(this,
				LinearLayoutManager.VERTICAL, false);

		timeList.setLayoutManager(lm);
	}

	private void setUpListeners() {

	}

	private void readIntentData() {
		// Expects the JSON text of one activity. If it fails to parse, the error is only printed
		// and actData is left unassigned.
		final String data = getIntent().getStringExtra("data");
		try {
			actData = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setTitleFragment(String title) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Adds the toolbar the first time, otherwise replaces it. commitAllowingStateLoss avoids
		// an exception if state was already saved.
		if (fm.findFragmentById(R.id.modeltopLayout) == null) {
			ft.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
			ft.commitAllowingStateLoss();
		} else {
			ft.replace(R.id.modeltopLayout,
					ToolbarFragment.newInstance(title, 4));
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



	// Picks the activity name's background from its length
	public int getBackgroundRes(int cid) {
		// Only 2 and 3 get their own colours; every other value uses tiffany.
		switch (cid) {
			case 2:
				return R.drawable.pub_bg_green;
			case 3:
				return R.drawable.pub_bg_brown;
			case 4:
				return R.drawable.pub_bg_tiffany;
		}
		return R.drawable.pub_bg_tiffany;
	}

	public class TimeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private final LayoutInflater inflater;
		private final Context context;

		public TimeListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			this.context = context;
		}


		@Override
		public int getItemCount() {
			return timeItems.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Each row shows the date with its weekday in brackets, the lesson time, and the
			// lesson count.
			JSONObject data = timeItems.get(position);
			TimeViewHolder timeHolder  = (TimeViewHolder) holder;
			try {
				String date = data.has("trdate_desc")? data.getString("trdate_desc"):"" ;
				String weekday = data.has("week_desc") ? data.getString("week_desc") : "";
				String period = data.has("lsn_time")? data.getString("lsn_time") : "";
				int count = data.has("count")? data.getInt("count") : 0;
				boolean check = data.has("check")? data.getBoolean("check") : false;

				// A date and weekday such as "9/1" and "Mon" become "9/1(Mon)". A missing weekday
				// leaves empty brackets.
				date = String.format("%s(%s)", date, weekday);
				// A missing count shows as 0.
				String lsn = String.format("節數：%d節", count);

				timeHolder.dateText.setText(date);
				timeHolder.timeText.setText(period);
				timeHolder.lessonText.setText(lsn);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.models_act_register_act_time_list_item,
					parent, false);
			RecyclerView.ViewHolder viewHolder = new TimeViewHolder(view);
			return viewHolder;
		}

		class TimeViewHolder extends RecyclerView.ViewHolder {

			LinearLayout layout;
			AlleTextView dateText;
			AlleTextView timeText;
			AlleTextView lessonText;

			TimeViewHolder(final View itemView) {
				super(itemView);
				layout = (LinearLayout) itemView.findViewById(R.id.layout);
				dateText = (AlleTextView) itemView.findViewById(R.id.dateText);
				timeText = (AlleTextView) itemView.findViewById(R.id.timeText);
				lessonText = (AlleTextView) itemView.findViewById(R.id.lsnText);
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

					}
				});
			}
		}
	}

	@Override
	public void onReset2() {
		// Resetting closes the screen just as cancelling does.
		this.onCancel();
	}

	@Override
	public void onTagSelected(int id) {

	}


	/**
	 * Sends the class code as "subno". If "clscode" is missing, get throws, the error is printed
	 * and no request is sent.
	 */
	protected void loadTimeList() {
		JSONObject para = new JSONObject();
		try {
			para.put("subno", actData.get("clscode"));
			// The reply comes back to this activity through onSuccess or onFailure.
			new StdChkApi(this).fetchActlsn(session.getTargetUrlBase(), para, session.getAccessToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onFailure(JSONObject para, String api) {
		try {

			String msg = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
			// Drops everything up to and including the first colon, so "E01:timeout" becomes
			// "timeout". With no colon, indexOf gives -1, the start becomes 0, and the whole
			// message is kept.
			msg = msg.substring(msg.indexOf(":") + 1);
			new AlertDialog.Builder(this)
					.setTitle(R.string.error).setMessage(msg)
					.setPositiveButton(R.string.confirm, null).show();

		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only the first press closes the screen; repeat events from a held key go to the
			// default handling.
			if (event.getRepeatCount() == 0) {

				this.onCancel();

				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSuccess(JSONArray para, String api, JSONObject raw)
			throws JSONException {

		AppLog.log(simpleName, "ApiName = " + api + " para = " + para);
		// Replies from other APIs are logged but otherwise ignored.
		switch (api) {
			case "getActlsn":
				bindTimeList(para);
				break;
		}
	}
}
