/*
 * Shows the sign-log records returned by a dashboard API call, keeping only those whose
 * is_normal_str differs from one fixed marker value, and opens a detail panel for a tapped row.
 * onCreate stores the app session, then initView shows a progress dialog, binds views, wires row
 * clicks, attaches the toolbar fragment and sends the request. The result comes back through
 * onSuccess, which fills the shared records list used by the inner adapter and the detail panel,
 * or through onFailure, which shows an error alert. Both paths close the progress dialog. The back
 * key goes through onCancel, which hides the detail panel before it closes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.LeaveAgentApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class LeaveAgentRecordActivity extends NetworkStatusActivity
		implements ApiCallback, ActionListener {

	/**
	 * Reads the outer records list directly, so row count and content follow whatever showRecords
	 * has appended.
	 */
	class LeaveAgentRecordAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		public LeaveAgentRecordAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return records.size();
		}

		public Object getItem(int i) {
			return null;
		}

		public long getItemId(int i) {
			return 0;
		}

		/**
		 * Recycled rows reuse the ViewHolder stored in the view tag, so findViewById runs only
		 * when a row is first inflated. Missing keys become empty strings. The status is
		 * is_normal_str followed by status_str in parentheses: "A" and "B" give "A(B)", and a
		 * missing status_str gives "A()".
		 */
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			if (view == null) {
				viewHolder = new ViewHolder();
				view = this.inflater.inflate(R.layout.models_leave_agent_record_list_item, viewGroup, false);
				viewHolder.positionView = (AlleTextView) view.findViewById(R.id.name);
				viewHolder.statusView = (AlleTextView) view.findViewById(R.id.count1);
				viewHolder.teacherView = (AlleTextView) view.findViewById(R.id.count9);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			JSONObject record = records.get(i);
			try {
				String posName = record.has("pos_name") ? record.getString("pos_name") : "";
				String normalStr = record.has("is_normal_str") ? record.getString("is_normal_str") : "";
				String teaName = record.has("teaname") ? record.getString("teaname") : "";
				String status = normalStr + ("(" + (record.has("status_str") ? record.getString("status_str") : "") + ")");
				viewHolder.positionView.setText(posName);
				viewHolder.teacherView.setText(teaName);
				viewHolder.statusView.setText(status);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}

		/**
		 * Caches the three column views of one row so that later getView calls do not look them up
		 * again.
		 */
		public final class ViewHolder {
			private AlleTextView statusView;
			private AlleTextView teacherView;
			private AlleTextView positionView;

			ViewHolder() {
			}
		}
	}

	private SchoolApp session;
	/**
	 * Simple class name after the last dot, used as the debug log tag, e.g.
	 * "LeaveAgentRecordActivity".
	 */
	private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
	/**
	 * Written only by showRecords and read by the adapter and showRecordDetail. An index here is a
	 * list position minus the header row.
	 */
	ArrayList<JSONObject> records = new ArrayList<>();
	private AlleTextView noDataView;
	private ListView listView;
	private AlleTextView leaveDeptView;
	private AlleTextView leaveNameView;
	private AlleTextView leaveStatusView;
	private AlleTextView leaveMorningOnView;
	private AlleTextView leaveMorningOffView;
	private AlleTextView leaveNoonOnView;
	private AlleTextView leaveNoonOffView;
	private LinearLayout todayLayout;
	private AccountData accountData;
	private ProgressDialog progressDialog;
	private LeaveAgentRecordAdapter adapter;

	/**
	 * The order matters: listView must exist before the click listener is set, and the adapter
	 * must exist before the request is sent, because showRecords notifies it. The progress dialog
	 * stays up until showRecords or onFailure dismisses it.
	 */
	private void initView() {
		this.accountData = AccountRepository.getInstance(this).getAccount();
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setMessage(getString(R.string.loading));
		this.progressDialog.show();
		bindViews();
		setItemClickListener();
		attachFragment();
		requestDashboard();
	}

	/**
	 * The para argument is not read; rows come only from the signlog_list field of the
	 * response object.
	 */
	private void showRecords(JSONArray para, JSONObject data) throws JSONException {
		JSONArray signLogList;
		if (data.has("signlog_list")) {
			signLogList = data.getJSONArray("signlog_list");
		} else {
			signLogList = new JSONArray();
		}
		// A record with no is_normal_str key compares as an empty string, so it is kept.
		for (int i = 0; i < signLogList.length(); i++) {
			JSONObject signLog = signLogList.getJSONObject(i);
			if (!(signLog.has("is_normal_str") ? signLog.getString("is_normal_str") : "").equals("正常")) {
				records.add(signLog);
			}
		}
		adapter.notifyDataSetChanged();
		// The header reuses the row layout with column titles in place of data. Because it is
		// added to the ListView, it takes list position 0, which is why the click handler
		// subtracts one.
		View inflate = getLayoutInflater().inflate(R.layout.models_leave_agent_record_list_item, null);
		((AlleTextView) inflate.findViewById(R.id.name)).setText(R.string.leave_agent_dept);
		((AlleTextView) inflate.findViewById(R.id.count9)).setText(R.string.leave_agent_name);
		((AlleTextView) inflate.findViewById(R.id.count1)).setText(R.string.leave_agent_record_status);
		listView.addHeaderView(inflate);
		progressDialog.dismiss();
		// The no-data view is hidden only when at least one record passed the filter. Otherwise it
		// keeps the visibility set by the layout.
		if (records.size() > 0) {
			noDataView.setVisibility(View.GONE);
		}
	}

	private void bindViews() {
		listView = (ListView) findViewById(R.id.listView);
		adapter = new LeaveAgentRecordAdapter(this);
		listView.setAdapter(adapter);
		noDataView = (AlleTextView) findViewById(R.id.noData);
		leaveDeptView = (AlleTextView) findViewById(R.id.leave_dept);
		leaveNameView = (AlleTextView) findViewById(R.id.leave_name);
		leaveStatusView = (AlleTextView) findViewById(R.id.leave_status);
		leaveMorningOnView = (AlleTextView) findViewById(R.id.leave_time_morning_on);
		leaveMorningOffView = (AlleTextView) findViewById(R.id.leave_time_morning_off);
		leaveNoonOnView = (AlleTextView) findViewById(R.id.leave_time_noon_on);
		leaveNoonOffView = (AlleTextView) findViewById(R.id.leave_time_noon_off);
		todayLayout = (LinearLayout) findViewById(R.id.today_layout);
	}

	private void setItemClickListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Position 0 is the header row.
				if (position >= 1) {
					// Turns a list position into a records index: a tap at position 3 shows
					// records.get(2).
					showRecordDetail(position - 1);
				}
			}
		});
	}

	/**
	 * Adds the toolbar when the container is empty and replaces it otherwise, so only one toolbar
	 * is attached. commitAllowingStateLoss lets the commit go through even after the activity
	 * state has been saved.
	 */
	private void attachFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
		String title = getString(R.string.leave_agent_record_error);
		if (fragment == null) {
			transaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
		} else {
			transaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
		}
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Fills the detail panel, including the four arrival and leave time descriptions, using empty
	 * strings for missing keys. The panel is made visible even when a JSON read fails part way.
	 */
	private void showRecordDetail(int i) {
		JSONObject record = records.get(i);
		try {
			String posName = record.has("pos_name") ? record.getString("pos_name") : "";
			String normalStr = record.has("is_normal_str") ? record.getString("is_normal_str") : "";
			String teaName = record.has("teaname") ? record.getString("teaname") : "";
			String status = normalStr + ("(" + (record.has("status_str") ? record.getString("status_str") : "") + ")");
			String arriveDesc = record.has("arrive_desc") ? record.getString("arrive_desc") : "";
			String amLeaveDesc = record.has("am_leave_desc") ? record.getString("am_leave_desc") : "";
			String pmArriveDesc = record.has("pm_arrive_desc") ? record.getString("pm_arrive_desc") : "";
			String leaveDesc = record.has("leave_desc") ? record.getString("leave_desc") : "";
			leaveDeptView.setText(posName);
			leaveNameView.setText(teaName);
			leaveStatusView.setText(status);
			leaveMorningOnView.setText(arriveDesc);
			leaveMorningOffView.setText(amLeaveDesc);
			leaveNoonOnView.setText(pmArriveDesc);
			leaveNoonOffView.setText(leaveDesc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		todayLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onConfirm() {
	}

	@Override
	public void onReset2() {
	}

	/**
	 * Back works in two steps: the first press closes an open detail panel, and the next one
	 * finishes the activity.
	 */
	@Override
	public void onCancel() {
		if (todayLayout.getVisibility() == View.VISIBLE) {
			todayLayout.setVisibility(View.GONE);
		} else {
			finish();
		}
	}

	/**
	 * Sends an empty JSON body with the session's base URL and access token. The response is
	 * delivered to this activity as ApiCallback. Exceptions are only printed.
	 */
	protected void requestDashboard() {
		try {
			new LeaveAgentApi(this).getDashboard(
					session.getTargetUrlBase(),
					new JSONObject(),
					session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		SchoolApp.getInstance().registerActivity(this);
		setContentView(R.layout.models_leave_agent_record);
		// The session has to be set before initView, because requestDashboard reads the base URL
		// and token from it.
		this.session = SchoolApp.getInstance();
		try {
			initView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSuccess(JSONArray para, String apiName, JSONObject data) throws JSONException {
		AppLog.debug(tag, "ApiName = " + apiName + " para = " + para);
		// Responses from any other API name are logged and then ignored.
		if (apiName.equals("getDashboard")) {
			showRecords(para, data);
		}
	}

	@Override
	public void onFailure(JSONObject error, String apiName) {
		try {
			progressDialog.dismiss();
			String message = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
			// Shows only the text after the first colon: "Error: expired" becomes " expired". With
			// no colon, indexOf returns -1, so the whole message is shown.
			new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message.substring(message.indexOf(":") + 1)).setNeutralButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Handles only the first back-key event, where repeat count is 0. Other keys and
		// auto-repeats go to the default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK || keyEvent.getRepeatCount() != 0) {
			return super.onKeyDown(keyCode, keyEvent);
		}
		onCancel();
		return true;
	}
}
