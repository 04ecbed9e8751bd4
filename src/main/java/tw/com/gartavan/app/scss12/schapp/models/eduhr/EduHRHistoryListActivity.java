package tw.com.gartavan.app.scss12.schapp.models.eduhr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.api.LeaveAgentService;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.TagListFragment;
import app.core.TagSelectListener;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.model.AccountData;
import app.util.DateTools;

/**
 * Activity for viewing the substitute lesson history of this year or last year,
 * grouped by lesson date.
 */
public class EduHRHistoryListActivity extends NetworkStatusActivity implements ApiCallback,
		ActionListener, TagSelectListener {

	private TagListFragment tabFragment;
	private LessonAdapter adapter;

	private RecyclerView recyclerView;
	private AlleTextView noDataText;

	private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);
	private AccountData userInfo;

	private ArrayList<JSONObject> items = new ArrayList<JSONObject>();

	/**
	 * Returns the current list reference. bindLessons replaces it with a new list, so the adapter
	 * must keep reading it through this getter rather than caching it.
	 */
	static ArrayList<JSONObject> getItems(EduHRHistoryListActivity activity) {
		return activity.items;
	}

	/**
	 * Initializes Activity data and UI components.
	 */
	private void init() {
		userInfo = AccountRepository.getInstance(this).getAccount();
		adapter = new LessonAdapter(this);
		showTopBar("歷史代課",4);
		bindViews();
		initListeners();
		showTabs();
		// Loads tab 0, this year, right away, because the tab fragment is not relied on to report
		// the initial selection.
		onTagSelected(0);
	}

	/**
	 * Binds lesson data.
	 * Inserts a date header whenever the lesson date changes, and repeats the first
	 * leader entry of each school, class and date as a type "1" item.
	 * @param para Lesson data array
	 * @param customData Additional context data
	 * @throws JSONException if JSON parsing fails
	 */
	private void bindLessons(JSONArray para, JSONObject customData) throws JSONException {
		// A new list is built on every response, so switching tabs replaces the rows instead of
		// adding to them.
		items = new ArrayList<>();

		// First pass: marks each school_class_date key that has any entry whose teaid_new_leader
		// is "1" or "2". Records earlier in the array can then be matched even when the leader
		// record comes later.
		HashMap<String, Boolean> registeredLessonIds = new HashMap<>();
		for(int i=0; i<para.length(); i++){
			JSONObject item = para.getJSONObject(i);

			String lsn_date = item.optString("lsn_date");
			String teaid_new_leader = item.optString("teaid_new_leader");

			String schno = item.optString("schno");
			String clsno = item.optString("clsno");
			// Key form is schno_clsno_lsn_date, e.g. "A01_301_20240105"; entries with the same
			// school, class and date share one key.
			String lsn_num = schno.concat("_").concat(clsno).concat("_").concat(lsn_date);

			if (teaid_new_leader.equals("1") || teaid_new_leader.equals("2")) {
				registeredLessonIds.put(lsn_num, true);
			}
		}

		String currentDate = "";
		// Second pass assumes the records arrive ordered by lsn_date. Identical dates that are not
		// next to each other would each get a header of their own.
		for(int i=0; i<para.length(); i++){
			JSONObject item = para.getJSONObject(i);

			String lsn_date = item.optString("lsn_date");
			String teaid_new_leader = item.optString("teaid_new_leader");

			String schno = item.optString("schno");
			String clsno = item.optString("clsno");
			String lsn_num = schno.concat("_").concat(clsno).concat("_").concat(lsn_date);

			if(!currentDate.equals(lsn_date)){
				JSONObject header = new JSONObject();
				header.put("isHeader",true);
				header.put("type","0");
				header.put("lsn_date",lsn_date);
				items.add(header);
				currentDate = lsn_date;
			}
			// The flag is set to false after its first use, so each marked key produces exactly
			// one type "1" copy placed before its first regular row.
			if(registeredLessonIds.containsKey(lsn_num) && registeredLessonIds.get(lsn_num)){
				// only the first entry per key gets the extra copy
				registeredLessonIds.put(lsn_num,false);
				// The copy is made by a round trip through a string, so setting its type to "1"
				// leaves the original, which is then marked "2", unchanged.
				JSONObject duplicate = new JSONObject(item.toString());
				duplicate.put("type","1");
				items.add(duplicate);
			}

			item.put("type","2");
			items.add(item);
		}

		// Header rows count, so the empty-data text shows only when the response array itself was
		// empty.
		if(items.size()<1){
			noDataText.setVisibility(View.VISIBLE);
		}else{
			noDataText.setVisibility(View.GONE);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Binds all UI view references and initializes the RecyclerView.
	 */
	private void bindViews() {
		recyclerView = findViewById(R.id.recyclerView);
		noDataText = findViewById(R.id.nodata);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
				this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Sets up click listeners. Currently empty.
	 */
	private void initListeners() {

	}

	/**
	 * Configures and displays the tab fragment for year selection (今年/去年).
	 */
	private void showTabs() {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = manager.beginTransaction();
		// Uses add the first time and replace after that, so calling this again never stacks two
		// tab fragments in the container.
		if (manager.findFragmentById(R.id.modeltabLayout)==null) {
			fragmentTransaction.add(R.id.modeltabLayout,
					tabFragment = TagListFragment.newInstanceWithType(buildYearTabs(), 0,4));
			fragmentTransaction.commit();
		} else {
			fragmentTransaction.replace(R.id.modeltabLayout,
					tabFragment = TagListFragment.newInstanceWithType(buildYearTabs(), 0,4));
			fragmentTransaction.commit();
		}
	}

	/**
	 * Shows the top bar fragment with the given title.
	 * @param title Title text
	 * @param id Toolbar type
	 */
	private void showTopBar(String title,int id) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = manager.beginTransaction();
		if (manager.findFragmentById(R.id.modeltopLayout)==null) {
			fragmentTransaction.add(R.id.modeltopLayout, ToolbarFragment.newInstance(title,id));
			fragmentTransaction.commit();
		} else {
			fragmentTransaction.replace(R.id.modeltopLayout, ToolbarFragment.newInstance(title,id));
			fragmentTransaction.commit();
		}
	}

	/**
	 * Builds JSONArray containing year tab labels.
	 * Creates tabs for "今年" (this year) and "去年" (last year).
	 * @return JSONArray with 2 year tab labels
	 */
	private JSONArray buildYearTabs() {
		JSONArray tabTitles = new JSONArray();
		for (String labelText : new String[]{"今年", "去年"}) {
			JSONObject tabObj = new JSONObject();
			try {
				tabObj.put("tagName", labelText);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			tabTitles.put(tabObj);
		}
		return tabTitles;
	}

	/**
	 * Handles back navigation - finishes this activity.
	 */
	@Override
	public void onCancel() {
		finish();
	}

	/**
	 * Called when a tab is selected. Loads corresponding year's history.
	 * @param tabIndex Index of the selected tab (0 = current year, 1 = last year)
	 */
	@Override
	public void onTagSelected(int tabIndex) {
		if(tabIndex == 0) {
			// This year's range, e.g. year "2024" gives 20240101 to 20241231; currentTimestamp(4)
			// is taken to return the four-digit year.
			requestHistory(DateTools.currentTimestamp(4)
					.concat("0101"),DateTools.currentTimestamp(4).concat("1231"));
		} else {
			// Assumes the year string is purely numeric; anything else makes parseInt throw
			// NumberFormatException.
			String lastYear = String.valueOf(Integer.parseInt(DateTools.currentTimestamp(4)) - 1);
			requestHistory(lastYear.concat("0101"),lastYear.concat("1231"));
		}


	}


	/**
	 * Requests the history records for the specified date range.
	 * @param startTime Start date in "yyyyMMdd" format
	 * @param endTime End date in "yyyyMMdd" format
	 */
	protected void requestHistory(String startTime, String endTime) {
		JSONObject request = new JSONObject();
		try {
			request.put("sdate", startTime);
			request.put("edate", endTime);

			LeaveAgentService api = new LeaveAgentService(EduHRHistoryListActivity.this);
			// The result returns asynchronously through onSuccess under "getreqmemo" or through
			// onFailure; any exception here is only logged.
			api.getReqmemo(SchoolApp.getInstance().getTargetUrlBase(), request, SchoolApp.getInstance().getAccessToken());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
     * Shows error alert dialog with the error message from the API response.
     * @param json JSON object containing "message" field
     * @param action Action name where the error occurred
     */
	@Override
	public void onFailure(JSONObject error, String apiName) {
		try {
			String msg = getString(R.string.unkoown_error);
			if(error.has("message"))
				msg = error.getString("message");
			// Keeps only the text after the first ':'; when there is no ':', indexOf returns -1
			// and the whole message is kept.
			msg = msg.substring(msg.indexOf(":")+1);

			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setCancelable(false)
					.setMessage(msg)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// Confirming the error leaves the screen, so a failed tab load
									// cannot be retried here.
									onCancel();
								}
							}).show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
     * Sets the layout and initializes the Activity.
     * @param savedInstanceState Saved instance state from previous session
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.models_eduhr_history_list);

		init();
	}
	/**
     * Finishes the Activity when the back key is pressed.
     */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			onCancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles successful API responses.
	 * Processes getreqmemo (lesson history) responses.
	 * @param para Response data array
	 * @param apiName API action name
	 * @param customData Additional context data
	 * @throws JSONException if JSON parsing fails
	 */
	@Override
	public void onSuccess(JSONArray para, String apiName, JSONObject customData) throws JSONException {
		AppLog.log(className, "ApiName = " + apiName + " para = " + para);
		AppLog.log(className, "ApiName = " + apiName + " extra = " + customData);

		switch (apiName) {
			case "getreqmemo":
				bindLessons(para,customData);
				break;
		}
	}

	/**
	 * Required but not used.
	 */
	@Override
	public void onConfirm() {

	}

	/**
	 * Required but not used.
	 */
	@Override
	public void onReset2() {

	}


	/**
	 * RecyclerView adapter for displaying lessons grouped by date.
	 * Supports date headers and lesson item views.
	 */
	class LessonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final Context context;
		private final LayoutInflater inflater;

		public LessonAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public int getItemCount() {
			return getItems(EduHRHistoryListActivity.this).size();
		}

		@Override
		public int getItemViewType(int position) {
			// Header rows get view type 1 and every other row, type "1" and "2" alike, gets 0, so
			// both kinds of lesson rows share one layout.
			JSONObject model = getItems(EduHRHistoryListActivity.this).get(position);

			//For Date
			if(model.optBoolean("isHeader"))
				return 1;
			else
				return 0;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
			JSONObject obj = getItems(EduHRHistoryListActivity.this).get(position);

			if(getItemViewType(position)==1) {
				DateViewHolder holder = (DateViewHolder) viewholder;

				String lsn_date = obj.optString("lsn_date");
				lsn_date = DateTools.formatWithPattern(lsn_date,false,"34");
				final String todayDate = DateTools.currentTimestamp(8);
				// Compares the raw lsn_date, not the formatted one, with today's eight-digit
				// timestamp, so both must use the same form.
				if (obj.optString("lsn_date").equals(todayDate)) {
					holder.dateText.setTextColor(Color.parseColor("#176e95"));
					lsn_date = lsn_date.concat(" 今日");
				} else {
					holder.dateText.setTextColor(Color.parseColor("#7f7f7f"));
				}
				holder.dateText.setText(lsn_date);
			}else {
				LessonViewHolder holder = (LessonViewHolder) viewholder;

				String schname = obj.optString("schname");
				String lesson_name = obj.optString("lesson_name");
				String classname = obj.optString("classname");
				String lcname_org = obj.optString("lcname_org");
				String con_time = obj.optString("con_time");
				String date = DateTools.formatWithPattern(con_time,false,"8").concat(" 學校指派");

				String lesson_stime = obj.optString("lesson_stime");
				String lesson_etime = obj.optString("lesson_etime");
				lesson_stime = DateTools.formatTime(lesson_stime);
				lesson_etime = DateTools.formatTime(lesson_etime);

				String time = String.format("%s-%s",lesson_stime,lesson_etime);

				String roomname_org = obj.optString("roomname_org");
				// An empty room name is shown as the original classroom label.
				if(roomname_org.isEmpty()){
					roomname_org = "原班教室";
				}

				String naam = obj.optString("abs_teaname");
				String abs_time = obj.optString("abs_time");
				abs_time = DateTools.formatWithPattern(abs_time,false,"61");

				String type = obj.optString("type");

				naam = String.format("%s %s完成點名", naam, abs_time);

				holder.schoolName.setText(schname);
				holder.absorderText.setText(lesson_name);
				holder.classText.setText(classname);
				holder.lessonText.setText(lcname_org);
				holder.sendText.setText(date);

				holder.placeText.setText(roomname_org);

				holder.absorderTimeText.setText(time);
				holder.statusText.setText(naam);
				// The sign button is always hidden in this history view.
				holder.signBtn.setVisibility(View.GONE);


			}


		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

			if(i==1){
				View view = inflater.inflate(R.layout.models_eduhr_list_date_item, viewGroup, false);
				return new DateViewHolder(view);
			}else{
				View view = inflater.inflate(R.layout.models_eduhr_list_lsn_item, viewGroup, false);
				return new LessonViewHolder(view);
			}
		}

		/**
		 * ViewHolder class for date header views.
		 */
		class DateViewHolder extends RecyclerView.ViewHolder {
			AlleTextView  dateText;

			DateViewHolder(View view) {
				super(view);


				dateText = view.findViewById(R.id.dateText);

			}

		}

		/**
		 * ViewHolder class for lesson item views.
		 */
		class LessonViewHolder extends RecyclerView.ViewHolder {
			CardView cardView,signBtn;
			AlleTextView statusText;

			AlleTextView schoolName,lessonText,classText,absorderText;
			AlleTextView signBtnText,placeText,absorderTimeText,sendText;


			/**
			 * Constructs ViewHolder and initializes all UI references.
			 * @param view The item layout view
			 */
			LessonViewHolder(View view) {
				super(view);

				schoolName = view.findViewById(R.id.schnameText);
				absorderText = view.findViewById(R.id.absorderText);
				classText = view.findViewById(R.id.clsText);
				lessonText = view.findViewById(R.id.lsnText);
				absorderTimeText = view.findViewById(R.id.absorderTimeText);
				placeText = view.findViewById(R.id.placeText);
				sendText = view.findViewById(R.id.sendText);

				cardView = view.findViewById(R.id.cardview);
				signBtn = view.findViewById(R.id.signBtn);
				signBtnText = view.findViewById(R.id.signBtnText);

				statusText = view.findViewById(R.id.statusText);
			}
		}
	}
}
