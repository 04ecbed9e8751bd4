/*
 * Shows award records for the signed-in account, with a different flow for each role. A "sch"
 * account gets a week-by-week list of grouped awards under date headers, and pulling up loads
 * older weeks. A "std" account loads its own records. A "par" account first fetches a parent
 * relation and then loads the first related student's records. Each request reports back through
 * onSuccess or onFailure by API name; results are saved into AwardRepository and read back to
 * rebuild dataList, which both list adapters read. Tapping a row fills a detail panel; for school
 * accounts that panel lists the group's students from three index-aligned lists, and deleting a
 * student trims all three and sends a status update.
 */
package tw.com.gartavan.app.scss12.schapp.models.awrd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.makeramen.roundedimageview.RoundedImageView;

import app.api.AwardApi;
import app.api.ParrelApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.ErrorDialogHelper;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.AwardRepository;
import app.data.CourseCache;
import app.data.ModuleAuthStore;
import app.data.StudentStore;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.CategorizedRecord;
import app.model.StudentInfo;
import app.util.DateTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

/**
 * Implements ApiCallback so every request result comes back here keyed by API name, and
 * ActionListener so toolbar actions reach onCancel, onConfirm and onReset2.
 */
public class AwrdActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {

	private PullToRefreshListView pullRefreshList;
	private StdAwardAdapter stdAwardAdapter;
	private AwrdListAdapter awrdListAdapter;
	private StudentDetailAdapter detailAdapter;

	/**
	 * Keeps the text after the last dot of the full class name, so "a.b.AwrdActivity" becomes
	 * "AwrdActivity"; it is used only as the log tag.
	 */
	private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
	private ProgressDialog loadingDialog;

	/**
	 * Shared by AwrdListAdapter and StdAwardAdapter. The loaders replace it with a new list rather
	 * than clearing it. The adapters read the field on every call, so they pick up the new list
	 * after notifyDataSetChanged.
	 */
	private ArrayList<JSONObject> dataList = new ArrayList<JSONObject>();

	/**
	 * Taken once when the activity is created. The first request and every pull-down or
	 * post-insert reload compute their windows from it, so those windows stay fixed while the
	 * activity is open.
	 */
	private final String randomId = DateTools.currentTimestamp(8);
	/**
	 * End of the window for pull-up paging. Each pull-up moves it 7 days back, and a failed pull
	 * from the end moves it 7 days forward again.
	 */
	private String currentDate = randomId;

	private AccountData userInfo;
	private SchoolApp session;
	private List<BaseClassInfo> optionList;
	/**
	 * Filled from CourseCache in loadLibNames. StudentDetailAdapter looks up a class name with
	 * stdInfo.getGrade() + stdInfo.getClassNo(), and a missing key gives null text.
	 */
	private final HashMap<String, String> libNames = new HashMap<String, String>();
	/**
	 * Auth level from ModuleAuthStore. Only "3" or "4" can open the insert screen, and "4" also
	 * removes the teaid filter from requestAwards.
	 */
	private String progName = "";
	
	private AlleTextView noDataView, detailLibView, detailActionView, detailScoreView, detailMemoView, detailTimeView, detailTeaNameView, dateTimeView;
	
	private LinearLayout detailPage;
	
	private ListView stdListView, detailStudentList;
	
	/**
	 * stdIdList, awardIdList and tableIdList are parallel: index i in each refers to the same
	 * student entry of the open detail. showAwardDetail rebuilds them, and the delete handler
	 * trims all three.
	 */
	private ArrayList<Integer> stdIdList = new ArrayList<Integer>();
	private ArrayList<Long> awardIdList = new ArrayList<Long>();
	private ArrayList<Integer> tableIdList = new ArrayList<Integer>();
	
	private RelativeLayout teaLayout, stdLayout;
	private ImageView addAwardButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SchoolApp.getInstance().registerActivity(this);
		setContentView(R.layout.models_awrd_index);
		session = SchoolApp.getInstance();
		awrdListAdapter = new AwrdListAdapter(this);
		stdAwardAdapter = new StdAwardAdapter(this);

		// userInfo must be set before init, because bindViews and the role switch in init both
		// read its role.
		userInfo = AccountRepository.getInstance(this).getAccount();
		init();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onCancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Order matters. The loading dialog is created first so it exists before any callback
	 * dismisses it. progName is loaded before any request, because requestAwards reads it. Views
	 * are bound before listeners are attached to them.
	 */
	private void init() {
		showLoading(getString(R.string.loading));
		setupTitleFragment();
		loadProgName();
		bindViews();
		loadLibNames();
		setupListeners();
		
		// Any role other than these three sends no request.
		switch (userInfo.getRole()) {
			case ("sch"):
				// First window runs from 7 days before randomId to 1 day after it.
				requestAwards(DateTools.addDays(randomId, -7), DateTools.addDays(randomId, 1));
				break;
			case ("std"):
				// The student's own user id is parsed as an int; a non-numeric id throws
				// NumberFormatException here.
				requestStudentAwards(Integer.parseInt(userInfo.getUserid()));
				break;
			case ("par"):
				// The relation result arrives in onSuccess as "getParrel", which then requests the
				// first related student's awards.
				requestParentRel();
				break;
		}

	}

	private void setupListeners() {

		addAwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// only users with manage or edit rights may add awards
				if(progName.equals("3") || progName.equals("4")) {
					Intent intent = new Intent(AwrdActivity.this, AwrdInsertActivity.class);
					// Request code 100 is matched in onActivityResult to reload the list after an
					// insert.
					startActivityForResult(intent, 100);
				}else {
					Toast.makeText(AwrdActivity.this, "本功能開放對象：數位積點之管理權、編輯權，謝謝", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// OnRefreshListener2 gives separate callbacks for each direction. With the mode set below
		// to PULL_FROM_END, gestures reach the pull-up callback.
		pullRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Example: on the first pull-up, currentDate moves from randomId to randomId-7 and
				// the request covers randomId-14 to randomId-7. A second pull-up asks for
				// randomId-21 to randomId-14.
				currentDate = DateTools.addDays(currentDate, -7);
				requestAwards(DateTools.addDays(currentDate, -7), currentDate);

			}

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				requestAwards(DateTools.addDays(randomId, -7), DateTools.addDays(randomId, 1));
			}
		});
		
		// Only pulling from the end of the list is enabled.
		pullRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

		

		pullRefreshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppLog.debug(className, "position = " + position);
				// the pull-to-refresh list counts its own header row
				showAwardDetail(position-1);

			}

		});
		
		// This plain ListView has no header row, so the position indexes dataList directly.
		stdListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showDetailNoStudents(position);
			}

		});
	}

	private void bindViews() {

		teaLayout = (RelativeLayout) findViewById(R.id.tealayout);
		addAwardButton = (ImageView) findViewById(R.id.add_award);
		
		noDataView = (AlleTextView) findViewById(R.id.nodata);
		
		pullRefreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		pullRefreshList.setAdapter(awrdListAdapter);
		
		dateTimeView = (AlleTextView) findViewById(R.id.datatime);
		
		stdLayout = (RelativeLayout) findViewById(R.id.stdlayout);
		stdListView = (ListView) findViewById(R.id.listview);
		stdListView.setAdapter(stdAwardAdapter);
		
		// The role picks which layout is visible. Both layouts are fed from the same dataList
		// through different adapters.
		if(userInfo.getRole().equals("sch")) {
			teaLayout.setVisibility(android.view.View.VISIBLE);
			stdLayout.setVisibility(android.view.View.GONE);
		}else if(userInfo.getRole().equals("std") || userInfo.getRole().equals("par")) {
			teaLayout.setVisibility(android.view.View.GONE);
			stdLayout.setVisibility(android.view.View.VISIBLE);
		}
		
		detailPage = (LinearLayout) findViewById(R.id.awrd_detail_page);
		detailLibView = (AlleTextView) findViewById(R.id.awrd_detail_lib);
		detailActionView = (AlleTextView) findViewById(R.id.awrd_detail_action);
		detailScoreView = (AlleTextView) findViewById(R.id.awrd_detail_score);
		detailMemoView = (AlleTextView) findViewById(R.id.awrd_detail_memo);
		detailTimeView = (AlleTextView) findViewById(R.id.awrd_detail_time);
		detailTeaNameView = (AlleTextView) findViewById(R.id.awrd_detail_teaname);
		detailStudentList = (ListView) findViewById(R.id.awrd_detail_studentList);
	}

	private void loadProgName() {

		
		// The module's extra name from the intent is the key for the stored auth level.
		String schno = getIntent().getStringExtra("prog_name_en");
		progName = ModuleAuthStore.getInstance(this).getAuth(schno);
	}
	
	/**
	 * Sends an empty JSON body. Exceptions are only printed, so a failure to send leaves the
	 * loading dialog showing.
	 */
	protected void requestParentRel() {
		JSONObject para = new JSONObject();
		try {
			new ParrelApi(this).getParrel(session.getTargetUrlBase(), para, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the first related student is used. An empty array throws JSONException, which
	 * propagates out of onSuccess.
	 */
	private void loadStudentFromArray (JSONArray array) throws JSONException {
		int stdid = array.getJSONObject(0).getInt("id");
		requestStudentAwards(stdid);
	}
	
	/**
	 * The request body is {"date":[sDate, eDate]}, plus "teaid" set to the account's user id
	 * unless progName is "4". Both select results are handled by handleAwardList.
	 */
	protected void requestAwards(String sDate, String eDate) {
		JSONArray dateArr = new JSONArray();
		dateArr.put(sDate);
		dateArr.put(eDate);

		JSONObject para = new JSONObject();
		try {
			// The empty branch sends no teaid when the level is "4", so that request is not
			// limited to the user's own awards.
			if ("4".equals(progName))
				;
			else
				para.put("teaid", AccountRepository.getInstance(this).getAccount().getUserid());			
			
			para.put("date", dateArr);
			new AwardApi(this).fetchAwardAppUnit(session.getTargetUrlBase(), para, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The body names the "getByStdid" method and the student id. The result also goes to
	 * handleAwardList.
	 */
	protected void requestStudentAwards(int stdid) {
		JSONObject para = new JSONObject();
		try {
			para.put("method", "getByStdid");
			para.put("stdid", stdid);
			
			new AwardApi(this).fetchAwardAppUnitAlt(session.getTargetUrlBase(), para, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks the record with this table id as status "1" through the update call. Both success and
	 * failure of "awrdappunit_update" rebuild the list through loadSchoolAwards.
	 */
	public void deleteAward (int tableid) {
		JSONObject para = new JSONObject();
		try {
			para.put("id", tableid);
			para.put("status", "1");
			new AwardApi(this).updateAwardAppUnit(session.getTargetUrlBase(), para, session.getAccessToken());
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renders dataList for school accounts. Rows carrying "isHeader" become date separators, and
	 * the other rows are grouped awards with a student count. A new view is inflated on every
	 * call; convertView is not reused.
	 */
	public class AwrdListAdapter extends BaseAdapter {

		private final LayoutInflater inflater;

		public class ItemViewHolder {

			private AlleTextView weekdayView;
			private AlleTextView dateView;
			private AlleTextView typeView;
			private AlleTextView reasonView;
			private AlleTextView teaNameView;
			private AlleTextView numView;
		}

		public AwrdListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject item = (JSONObject) getItem(position);
			
			// Header rows built in loadSchoolAwards carry only "isHeader" and "date".
			if (item.has("isHeader")) {
				final ItemViewHolder holder = new ItemViewHolder();
				convertView = inflater.inflate(R.layout.models_date_list_item, parent, false);
				holder.dateView = (AlleTextView) convertView.findViewById(R.id.lsn_date);
				holder.weekdayView = (AlleTextView) convertView.findViewById(R.id.lsn_dayOfWeek);
				try {
					String date = item.getString("date");
					holder.dateView.setText(DateTools.formatWithPattern(date, true, "3"));
					holder.weekdayView.setText(DateTools.wrapWeekday(date, "星期", ""));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				final ItemViewHolder holder = new ItemViewHolder();
				convertView = inflater.inflate(R.layout.models_awrd_index_item, parent, false);	
				holder.numView = (AlleTextView) convertView.findViewById(R.id.awrdSelect_num);
				holder.typeView = (AlleTextView) convertView.findViewById(R.id.awrdSelect_type);
				holder.reasonView = (AlleTextView) convertView.findViewById(R.id.awrdSelect_reason);
				holder.teaNameView = (AlleTextView) convertView.findViewById(R.id.awrdSelect_teaname);
				
				try {
					// "std_count" is the length of the group's stdidArr.
					holder.numView.setText(String.valueOf(item.getInt("std_count")));
					holder.typeView.setText(item.getString("libname"));
					holder.reasonView.setText(item.getString("rsn"));
					
					// The teacher name is followed by the award_record_tea string resource.
					holder.teaNameView.setText(String.format("%s%s", item.getString("teaname"), getString(R.string.award_record_tea)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}
	}
	
	/**
	 * Cached in each row's tag by StdAwardAdapter, so recycled rows skip the findViewById calls.
	 */
	public final class RecordViewHolder {

		private AlleTextView typeView;
		private AlleTextView reasonView;
		private AlleTextView dateView;
		private AlleTextView teaNameView;

	}

	/**
	 * Renders one row per record for student and parent accounts, reusing views through the tag
	 * holder.
	 */
	public class StdAwardAdapter extends BaseAdapter {

		private final LayoutInflater inflater;
		
		

		public StdAwardAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RecordViewHolder holder = null;
			
			if (convertView == null) {
				holder = new RecordViewHolder();
				convertView = inflater.inflate(R.layout.models_awrd_index_std_item, parent, false);
				holder.typeView = (AlleTextView) convertView.findViewById(R.id.awrdSelect_type);
				holder.dateView = (AlleTextView) convertView.findViewById(R.id.awrdSelect_date);
				holder.reasonView = (AlleTextView) convertView.findViewById(R.id.awrdSelect_reason);
				holder.teaNameView = (AlleTextView) convertView.findViewById(R.id.awrdSelect_teaname);
				convertView.setTag(holder);
			} else {
				holder = (RecordViewHolder) convertView.getTag();
			}

			JSONObject dur = (JSONObject) getItem(position);
			
			try {
				holder.typeView.setText(dur.getString("libname"));
				holder.reasonView.setText(dur.getString("rsn"));
				
				holder.teaNameView.setText(String.format("%s%s", dur.getString("teaname"), getString(R.string.award_record_tea)));
				// "date" holds the first 8 characters of con_time, formatted here with pattern
				// "7".
				holder.dateView.setText(DateTools.formatWithPattern(dur.getString("date"), true, "7"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}
	
	/**
	 * Lists the students of the award open in the detail panel, indexed by stdIdList.
	 * showAwardDetail creates a new instance each time it opens a group.
	 */
	public class StudentDetailAdapter extends BaseAdapter {
		
		private final LayoutInflater inflater;
		
		public class StudentViewHolder{
			private AlleTextView nameView;
			RoundedImageView photoView;
			AlleTextView sexView;
			AlleTextView numView;
			AlleTextView classView;
			private Button deleteButton;
		}
		
		public StudentDetailAdapter (Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public Integer getItem(int position) {
			return stdIdList.size();
		}

		@Override
		public int getCount() {
			return stdIdList.size();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			StudentViewHolder holder = null;
			if (convertView == null) {
				holder = new StudentViewHolder();
				convertView = inflater.inflate(R.layout.models_awrd_index_detail_item, parent, false);
				holder.nameView = (AlleTextView) convertView.findViewById(R.id.awrdDetail_name);
				holder.deleteButton = (Button) convertView.findViewById(R.id.button_awrd_delete);
				holder.photoView = (RoundedImageView) convertView.findViewById(R.id.image);
				holder.sexView = (AlleTextView) convertView.findViewById(R.id.awrdStudent_sex);
				holder.numView = (AlleTextView) convertView.findViewById(R.id.awrdStudent_num);
				holder.classView = (AlleTextView) convertView.findViewById(R.id.awrdStudent_class);
				convertView.setTag(holder);
			}else {
				holder = (StudentViewHolder) convertView.getTag();
			}
			
			// When the student is not found in StudentStore, none of the row's fields or the
			// delete listener are set.
			StudentInfo stdInfo = StudentStore.getInstance(AwrdActivity.this).findById(stdIdList.get(position));
			if (stdInfo != null) {
				holder.nameView.setText(stdInfo.getName());				
				// Sex "1" shows the male label in blue; any other value shows the female label in
				// pink.
				holder.sexView.setText(stdInfo.getSex().equals("1") ? "男" : "女");
				holder.sexView.setTextColor(Color.parseColor(stdInfo.getSex().equals("1") ? "#2962FF" : "#F06292"));	
				holder.classView.setText(libNames.get(stdInfo.getGrade() + stdInfo.getClassNo()));
				holder.numView.setText(stdInfo.getStdNo());
				// The photo is located by the account's school number and the student's id.
				PersonalPhotoLoader.showStudentPhoto(holder.photoView, userInfo.getSchno(), stdInfo.getStdId());
				holder.deleteButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(AwrdActivity.this);
						builder.setMessage(R.string.award_remove_check);
						builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										
										// The local record is removed by its award id first, then
										// the lists are trimmed. position is the index captured
										// when the row was bound.
										AwardRepository.getInstance(AwrdActivity.this).deleteAward(awardIdList.get(position));
										awardIdList.remove(position);
										stdIdList.remove(position);
										detailAdapter.notifyDataSetChanged();
										// Closes the detail panel once its last student has been
										// removed.
										if(stdIdList.size()<1) detailPage.setVisibility(android.view.View.GONE);
										// tableIdList is read before its own remove call, so the
										// server update targets the same entry that was removed
										// from the other two lists.
										deleteAward(tableIdList.get(position));
										tableIdList.remove(position);
										// This dialog is dismissed by loadSchoolAwards, which runs
										// when the update succeeds or fails.
										showLoading(getString(R.string.loading));
									}
								});
						builder.setNegativeButton("取消 ", null);
						builder.show();
					}
				});
			}
			return convertView;
		}
	}
	
	/**
	 * Sorts in place and returns the same list. Dates compare as strings in reverse, so larger
	 * date strings come first. If reading a "date" fails, the comparison falls back to empty
	 * strings.
	 */
	private ArrayList<JSONObject> sortByDate(ArrayList<JSONObject> itemv) {

		Collections.sort(itemv, new Comparator<JSONObject>() {

			@Override
			public int compare(JSONObject lhs, JSONObject rhs) {
				String larg = "";
				String rarg = "";
				try {
					larg = lhs.getString("date");
					rarg = rhs.getString("date");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return rarg.compareTo(larg);
			}
		});

		return itemv;
	}

	@Override
	public void onSuccess(final JSONArray para, final String ApiName, JSONObject extra) throws JSONException {
		AppLog.debug(className, "ApiName = " + ApiName + " para = " + para);

		switch (ApiName) {
		case ("awrdappunit_select"):
			handleAwardList(para);
			break;
		case ("awrdappunit_select2"):
			handleAwardList(para);
			break;
		case ("awrdappunit_update"):
			loadSchoolAwards();
			break;
		case ("getParrel"):
			loadStudentFromArray(para);
		}
	}

	private void handleAwardList(final JSONArray para) throws JSONException {
		AppLog.debug(className, "para.length() = " + para.length());

		// The response is stored first, then the list is rebuilt from the repository by school
		// number. The shown list therefore reflects everything stored for that school, not just
		// this response.
		AwardRepository.getInstance(this).saveAwards(para, userInfo.getSchno());

		if (userInfo.getRole().equals("sch")) {
			loadSchoolAwards();
		}else if(userInfo.getRole().equals("std") ||userInfo.getRole().equals("par")) {
			loadStudentAwards();
		}
	}

	/**
	 * Builds dataList for school accounts. It groups records that share score, lib, teaid, rsn and
	 * con_time into one entry listing their students, sorts the entries by date (newest first),
	 * and puts a header row before each new date.
	 */
	private void loadSchoolAwards() throws JSONException {
		List<CategorizedRecord> awrds = AwardRepository.getInstance(this).getAwardsBySchno(userInfo.getSchno());
		AppLog.debug(className, "awrds.size() = " + awrds.size());
		
		HashMap<String, JSONObject> tmpMap = new HashMap<String, JSONObject>();
		List<CategorizedRecord> stdList;
		String prevDate = "";
		String tmpRsn = "";
		String tmpConTime = "";
		int tmpScore = 0;
		int tmpLib = 0;
		int tmpTeaid = 0;

		dataList = new ArrayList<JSONObject>();

		if (awrds.size() < 1)
			noDataView.setVisibility(View.VISIBLE);
		else
			noDataView.setVisibility(View.GONE);
		
		for(CategorizedRecord awrd : awrds) {
			// A new group starts only when score, lib, teaid, rsn or con_time
			// differs from the previous record. Records with equal values collapse into one entry
			// only when the repository returns them next to each other.
			if (tmpScore != awrd.getScore() || (tmpLib != awrd.getLib()) 
					|| tmpTeaid != awrd.getTeaid() || !tmpRsn.equals(awrd.getRsn())|| !tmpConTime.equals(awrd.getConTime())){
				
				tmpScore = awrd.getScore();
				tmpLib = awrd.getLib();
				tmpTeaid = awrd.getTeaid();
				tmpRsn = awrd.getRsn();
				tmpConTime = awrd.getConTime();
				
				
				// Fetches every stored record matching the group's five fields; these are the
				// students shown in the detail panel.
				stdList = AwardRepository.getInstance(this).queryAwards(
						userInfo.getSchno(), 
						tmpLib, 
						tmpRsn, 
						tmpTeaid, 
						awrd.getConTime(),
						tmpScore);
				JSONObject tmpAwrd = new JSONObject();
				// Only the first 8 characters of con_time are kept as the list date, so a con_time
				// shorter than 8 characters throws here.
				tmpAwrd.put("date", awrd.getConTime().substring(0, 8));
				tmpAwrd.put("lib", awrd.getLib());
				tmpAwrd.put("libname", awrd.getLibname());
				tmpAwrd.put("memo", awrd.getMemo());
				tmpAwrd.put("rsn", awrd.getRsn());
				tmpAwrd.put("rsnid", awrd.getRsnid());
				tmpAwrd.put("score", awrd.getScore());
				tmpAwrd.put("seyear", awrd.getSeyear());
				tmpAwrd.put("sesem", awrd.getSesem());
				
				// The three arrays are filled in the same loop, so idArr, stdidArr and tableidArr
				// stay index-aligned for showAwardDetail.
				JSONArray idArr = new JSONArray();
				JSONArray stdidArr = new JSONArray();
				JSONArray tableidArr = new JSONArray();
				for (CategorizedRecord tmpStd : stdList) {
				  idArr.put(tmpStd.getRecordId());
				  stdidArr.put(tmpStd.getStdid());
				  tableidArr.put(tmpStd.getTableId());
				}
				
				tmpAwrd.put("idArr", idArr);
				tmpAwrd.put("stdidArr", stdidArr);
				tmpAwrd.put("tableidArr", tableidArr);
				tmpAwrd.put("teaid", awrd.getTeaid());
				tmpAwrd.put("teaname", awrd.getTeaname());
				tmpAwrd.put("std_count", stdidArr.length());
				
				// The key joins the five fields with no separator; for example rsn "A", lib 2,
				// teaid 15, con_time "T" and score 3 give "A215T3". A later group with the same
				// key overwrites the earlier one in the map.
				String key = tmpRsn + tmpLib + tmpTeaid + awrd.getConTime() + tmpScore;
				AppLog.debug(className, "key = " + key);
				tmpMap.put(key, tmpAwrd);
			}
		}
		AppLog.debug(className, "tmpMap = " + tmpMap);
		
		// HashMap iteration order is unspecified, so the values are sorted by date next.
		ArrayList<JSONObject> tmpList = new ArrayList<JSONObject>(tmpMap.values());
		AppLog.debug(className, "tmpList = " + tmpList);
		tmpList = sortByDate(tmpList);
		AppLog.debug(className, "tmpList = " + tmpList);
		
		// A header row is added whenever the date changes. Entries dated D2, D2, D1 become: header
		// D2, entry, entry, header D1, entry.
		for (Integer i = 0; i < tmpList.size(); i++) {
			JSONObject tmp = tmpList.get(i);
			if (!prevDate.equals(tmp.getString("date"))) {
				prevDate = tmp.getString("date");
				JSONObject dur = new JSONObject();
				dur.put("isHeader", true);
				dur.put("date", tmp.getString("date"));
				dataList.add(dur);
			}
			dataList.add(tmp);
		}
		AppLog.debug(className, "dataList = " + dataList);

		// Closes the loading dialog, ends any pull in progress, and redraws the list from the new
		// dataList.
		loadingDialog.dismiss();
		pullRefreshList.onRefreshComplete();
		awrdListAdapter.notifyDataSetChanged();

	}
	
	/**
	 * Student and parent view: one entry per stored record, with no grouping, headers or sorting.
	 * No student arrays are added, because the student detail hides the student list.
	 */
	private void loadStudentAwards() throws JSONException {
		List<CategorizedRecord> awrds = AwardRepository.getInstance(this).getAwardsBySchno(userInfo.getSchno());
		AppLog.debug(className, "awrds.size() = " + awrds.size());
		
		dataList = new ArrayList<JSONObject>();

		if (awrds.size() < 1)
			noDataView.setVisibility(View.VISIBLE);
		else
			noDataView.setVisibility(View.GONE);
		
		for(CategorizedRecord awrd: awrds) {
			JSONObject tmpAwrd = new JSONObject();
			tmpAwrd.put("date", awrd.getConTime().substring(0, 8));
			tmpAwrd.put("lib", awrd.getLib());
			tmpAwrd.put("libname", awrd.getLibname());
			tmpAwrd.put("memo", awrd.getMemo());
			tmpAwrd.put("rsn", awrd.getRsn());
			tmpAwrd.put("rsnid", awrd.getRsnid());
			tmpAwrd.put("score", awrd.getScore());
			tmpAwrd.put("seyear", awrd.getSeyear());
			tmpAwrd.put("sesem", awrd.getSesem());
			tmpAwrd.put("teaid", awrd.getTeaid());
			tmpAwrd.put("teaname", awrd.getTeaname());
			
			dataList.add(tmpAwrd);
		}
		AppLog.debug(className, "dataList = " + dataList);

		loadingDialog.dismiss();
		stdAwardAdapter.notifyDataSetChanged();

	}

	@Override
	public void onFailure(final JSONObject errorInfo, final String ApiName) {
		AppLog.debug(className, "ApiName = " + ApiName + " para = " + errorInfo);

		if(ApiName.equals("awrdappunit_update")) {
			try {
				loadSchoolAwards();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else {
			// Only a select failing during a pull changes the paging state or ends the refresh
			// animation.
			if (ApiName.equals("awrdappunit_select") && pullRefreshList.isRefreshing()) {
				// A failed pull from the end restores the window so the same week is asked for again.
				if (pullRefreshList.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END)
					currentDate = DateTools.addDays(currentDate, 7);
				pullRefreshList.onRefreshComplete();
			}
			ErrorDialogHelper errorDialog = new ErrorDialogHelper(this);
			errorDialog.showErrorDialog(errorInfo);
		}

		// Every failure closes the loading dialog.
		loadingDialog.dismiss();
	}

	/**
	 * Adds the toolbar fragment, or replaces it if one is already attached (for example after the
	 * activity is recreated), so only one title fragment is ever attached.
	 */
	private void setupTitleFragment() {

		FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction tx = fm.beginTransaction();
		Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
		String title = getString(R.string.award_title);

		if (fragment == null) {
			tx.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
			tx.commitAllowingStateLoss();
		} else {
			tx.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title, 4));
			tx.commitAllowingStateLoss();
		}
	}

	/**
	 * Copies every cached class into libNames, keyed by class id, for the student rows in the
	 * detail panel.
	 */
	private void loadLibNames() {

		optionList = CourseCache.getInstance(this).getAll();
		for (BaseClassInfo b : optionList) {
			libNames.put(b.getClassId(), b.getClassName());
		}
	}

	/**
	 * position is already adjusted for the list header. Tapping a date header does nothing.
	 * Otherwise the three parallel lists are rebuilt from the group's arrays, and a fresh
	 * StudentDetailAdapter is bound to them.
	 */
	private void showAwardDetail(int position) {
		final JSONObject dur = dataList.get(position);
		if (dur.has("isHeader")){
			return;
		}else {
			detailPage.setVisibility(android.view.View.VISIBLE);
			stdIdList = new ArrayList<Integer>();
			awardIdList = new ArrayList<Long>();
			tableIdList =  new ArrayList<Integer>();
			try {
				detailLibView.setText(dur.getString("libname"));
				detailActionView.setText(dur.getString("rsn"));
				detailScoreView.setText(dur.getInt("score") + getString(R.string.award_score_unit));
				detailMemoView.setText(dur.getString("memo"));
				detailTimeView.setText(DateTools.formatWithPattern(dur.getString("date"), true, "7"));
				detailTeaNameView.setText(dur.getString("teaname"));
				JSONArray stdidArr = dur.getJSONArray("stdidArr");	
			    JSONArray idArr = dur.getJSONArray("idArr");
			    JSONArray tableidArr = dur.getJSONArray("tableidArr");
				for(int i=0; i<stdidArr.length();i++) {
					// The casts assume the element types that loadSchoolAwards stored: Integer for
					// the student id and table id, Long for the record id.
					Integer stdid = (Integer) stdidArr.get(i);
					Long awardId = (Long) idArr.get(i);
					Integer tableId = (Integer) tableidArr.get(i);
					stdIdList.add(stdid);
					awardIdList.add(awardId);
					AwrdActivity.this.tableIdList.add(tableId);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			AppLog.debug(className, "idList = " + awardIdList);
			AppLog.debug(className, "stdidList = " + stdIdList);
			AppLog.debug(className, "tableidList = " + tableIdList);
			detailAdapter = new StudentDetailAdapter(AwrdActivity.this);
			detailStudentList.setAdapter(detailAdapter);
		}
		
	}
	
	/**
	 * Detail view for student and parent rows. It shows the same fields but hides the student
	 * list, and leaves the three parallel lists untouched.
	 */
	private void showDetailNoStudents(int position) {
		final JSONObject dur = dataList.get(position);
		detailPage.setVisibility(android.view.View.VISIBLE);
		try {
			detailLibView.setText(dur.getString("libname"));
			detailActionView.setText(dur.getString("rsn"));
			detailScoreView.setText(dur.getInt("score") + getString(R.string.award_score_unit));
			detailMemoView.setText(dur.getString("memo"));
			detailTimeView.setText(DateTools.formatWithPattern(dur.getString("date"), true, "7"));
			detailTeaNameView.setText(dur.getString("teaname"));
			detailStudentList.setVisibility(android.view.View.GONE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCancel() {
		
		if(detailPage.getVisibility() == android.view.View.VISIBLE) {
			detailPage.setVisibility(android.view.View.GONE);
		}else {
			finish();
		}
		
	}

	@Override
	public void onConfirm() {
		
	}

	@Override
	public void onReset2() {
		// Treated the same as cancel.
		onCancel();
	}
	
	/**
	 * Creates a new dialog on every call and stores it in loadingDialog; the result and failure
	 * handlers dismiss the one stored there.
	 */
	private void showLoading(String message) {

		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(message);
		loadingDialog.show();

	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads the first window after the insert screen returns, whatever its result code.
        if (requestCode == 100) {
        	requestAwards(DateTools.addDays(randomId, -7), DateTools.addDays(randomId, 1));
        	showLoading(getString(R.string.loading));
        }
    }

}
