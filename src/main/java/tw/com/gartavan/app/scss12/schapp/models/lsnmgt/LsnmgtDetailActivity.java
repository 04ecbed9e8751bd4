/*
 * Shows one lesson's detail screen: a header built from lesson JSON passed in the launching
 * intent's "data" extra, and a list of actions that depends on the user's role, the lesson's
 * "chklib" value and module permissions. initViews must run in its fixed order, because buildMenu
 * reads lessonData, userInfo, checkLib and the permission fields that the earlier steps fill in.
 * Server replies come back through onSuccess, keyed by API name, and update the shared fields
 * weekNo, absTime/hasAbsTime, usualScore and annPushEnabled. The roll-call and daily-score replies
 * then rebuild the menu. Tapping a row makes openItem start another screen with the lesson JSON as
 * a string extra.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.api.ScoreMgtApi;
import app.api.StdChkApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.model.AccountData;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.classmgt.Classmgt_reservation;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookLessonListActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Acts as the callback for its own API requests through ApiCallback. It also implements
 * ActionListener, whose cancel and reset actions close the screen.
 */
public class LsnmgtDetailActivity extends NetworkStatusActivity implements ApiCallback, ActionListener {




	/**
	 * Holds no list of its own: the count and each row come from the outer activity's items field.
	 * The menu is refreshed by buildMenu replacing that list and attaching a new adapter, not by
	 * notify calls.
	 */
	public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

		//選單項目 view holder
		class MenuViewHolder extends RecyclerView.ViewHolder {
			RelativeLayout layout;
			ImageView iconView;
			AlleTextView titleText;
			AlleTextView rollCallCheck;

			MenuViewHolder(@NonNull View itemView) {
				super(itemView);

				this.layout = itemView.findViewById(R.id.layout);

				this.iconView = itemView.findViewById(com.youth.banner.R.id.icon);
				this.titleText = itemView.findViewById(R.id.titleText);
				this.rollCallCheck = itemView.findViewById(R.id.rollCallCheck);




				//點擊 item
				this.layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						MenuAdapter adapter = getAdapter();
						LsnmgtDetailActivity activity = adapter.getActivity();
						// The adapter position is the index into items, and openItem uses it to
						// look up the row's title.
						int position = getAdapterPosition();

						activity.openItem(position);

					}
				});
			}

			private MenuAdapter getAdapter(){
				return MenuAdapter.this;
			}
		}

		//activity
		private LsnmgtDetailActivity getActivity(){
			return LsnmgtDetailActivity.this;
		}

		//關於inflater
		private final LayoutInflater inflater;
		private final Context context;

		/** Constructor */
		public MenuAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			this.context = context;
		}

		//item 數量
		@Override
		public int getItemCount() {

			List<JSONObject> items = LsnmgtDetailActivity.this.items;

			return items.size();

		}


		//當 view holder 綁定資料時
		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder
							 , int i
			) {

			// The row whose title contains this resource string is treated as the roll-call row
			// and gets the extra status line. Every other row hides that line.
			final String ROLL_CALL = getString(R.string.lsn_roll_call);


			// get objects
			List<JSONObject> items = LsnmgtDetailActivity.this.items;
			JSONObject obj = items.get(i);


			MenuViewHolder holder = (MenuViewHolder) viewHolder;



			try {

				String title = (obj.has("title")) ? obj.getString("title") : "";
				int image = (obj.has("img")) ? obj.getInt("img") : 0;
				// A missing flag counts as not yet called, so a row built without "absentTag"
				// shows the pending state.
				boolean absentTag = obj.has("absentTag") && obj.getBoolean("absentTag");



				//設定資料
				holder.titleText.setText(title);
				holder.iconView.setImageResource(image);

				//若是點名的話
				if (title.contains(ROLL_CALL)){
					holder.rollCallCheck.setVisibility(View.VISIBLE);

					//put data
					obj.put("absentTag", absentTag);


					//若需要點名
					if (rollCall.equals("1")){

						//若已經點名完成
						if (absentTag){

							//取出點名時間
							String absTime = DateTools.formatWithPattern( LsnmgtDetailActivity.this.absTime, false, "4" );

							//點名完成訊息
							String rollCallMsg = String.format("%s 完成點名", absTime);

							holder.rollCallCheck.setText(rollCallMsg);
							holder.rollCallCheck.setTextColor(Color.BLACK);

						}
						//若還沒點名
						else{
							holder.rollCallCheck.setText("尚未點名");
							holder.rollCallCheck.setTextColor(getResources().getColor(R.color.md_red_500));
						}


					}
					//若不需點名
					else{
						holder.rollCallCheck.setText("不需點名");
						holder.rollCallCheck.setTextColor(getColor(R.color.md_grey_500));
					}


				}else{
					holder.rollCallCheck.setVisibility(View.GONE);

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}


		}

		//當需要產生 view holder 時
		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent
							 , int viewType
			) {

			// Passes false for attach because RecyclerView adds the row view to the parent itself.
			View view = inflater.inflate(R.layout.models_lsnmgt_detail_item
					, parent
					, false
			);


			return new MenuViewHolder(view);
		}
	}


	//開啟 item
	private void openItem(int position) {

		// Picks the action by the row's exact title text, so a title added in buildMenu does
		// something only if it matches a case label here. A title with no case does nothing on
		// tap.
		try {
			//取得 objs
			JSONObject obj = items.get(position);


			String title = (obj.has("title")) ? obj.getString("title") : "";


			switch (title) {


				case "學生名單":
				case "学生名单":
					Intent stdListIntent = new Intent(this, LsnStudentListActivity.class);
					stdListIntent.putExtra("lsn", lessonData.toString());
					startActivity(stdListIntent);
					break;


				//點名
				case "課堂點名":
				case "课堂点名":

					Intent lsnRollCallIntent = new Intent(this, LsnStudentRollCallActivity.class);

					Bundle bundle_rollCall = new Bundle();
					bundle_rollCall.putString("object", this.lessonData.toString());
					lsnRollCallIntent.putExtra("bundle", bundle_rollCall);
					// Request code 100 is used. The roll-call time shown on this screen is fetched
					// again in onResume when the user comes back.
					startActivityForResult(lsnRollCallIntent, 100);

					break;

				case "学习历程纪录":
				case "學習歷程紀錄":
					//依身分進入
					if (userInfo.getRole().equals("sch")) {

						//學校:跳到課堂學習歷程列表


						JSONObject obj_sch = items.get(position);

						Intent intent = new Intent(LsnmgtDetailActivity.this, LsnmgtLearnRecordListActivity.class);
						intent.putExtra("data", lessonData.toString());
						startActivity(intent);

					} else if (userInfo.getRole().equals("std")) {
						//學生:直接跳到個人學生歷程列表
						Intent intent_std = new Intent(this, LsnmgtLearnRecordListStudentActivity.class);
						intent_std.putExtra("stdid", userInfo.getUserid());
						intent_std.putExtra("data", lessonData.toString());
						startActivity(intent_std);
					}else if(userInfo.getRole().equals("par")){
						//家長
						Intent intent_par = new Intent(this, LsnmgtLearnRecordListStudentActivity.class);
						intent_par.putExtra("stdid", userInfo.getParStdid());
						intent_par.putExtra("data", lessonData.toString());
						startActivity(intent_par);
					}
					break;

				case "學生課表":
				case "学生课表":
					Intent stdLesIntent = new Intent(this, LsnStudentLessonListActivity.class);
					stdLesIntent.putExtra("data", lessonData.toString());
					startActivity(stdLesIntent);
					break;


				//本週教學計畫
				case "本週教學計畫":
				case "本週教学计画":
					Intent lsnPlanIntent = new Intent(this, LsnmgtPlanDetailActivity.class);
					lsnPlanIntent.putExtra("data", lessonData.toString());
					try {
						// weekNo stays "1" until the getdata_info reply arrives. If the value is
						// not numeric, parseInt throws, the "weekno" extra is left out and the
						// plan screen still opens.
						lsnPlanIntent.putExtra("weekno", Integer.parseInt(weekNo));

					}catch (Exception e){
						e.printStackTrace();
					}

					startActivity(lsnPlanIntent);
					break;


				//教室預約
				case "教室預約":
				case "教室预约":
					Intent classmgtResIntent = new Intent(this, Classmgt_reservation.class);
					Bundle bundle_flag = new Bundle();
					// Passes a boolean "flag" of true inside a "bundle" extra. No lesson data is
					// sent to the reservation screen.
					bundle_flag.putBoolean("flag",true);
					classmgtResIntent.putExtra("bundle",bundle_flag);

					startActivity(classmgtResIntent);

					break;


				//指定代課
				case "指定代課":
						Intent agentNoteIntent = new Intent(this, LsnmgtAgentNoteActivity.class);
						agentNoteIntent.putExtra("data", lessonData.toString());

						startActivity(agentNoteIntent);

					break;


				case "電子聯絡簿": {
					Intent schMsgIntent = new Intent(this, HMBookLessonListActivity.class);
					schMsgIntent.putExtra("data", lessonData.toString());
					startActivity(schMsgIntent);
					break;
				}

				case "家長公告推播":
					// Sets the push flag on tap, in addition to the value later read from the
					// getText reply.
					this.annPushEnabled = true;
					Intent i = new Intent(this, LsnmgtAnnpushListActivity.class);
					i.putExtra("lsn", lessonData.toString());
					startActivity(i);
					break;

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps titles and iconIds parallel by adding exactly one icon for each title. Every title
	 * buildMenu passes has a case here, so index i of both lists describes the same row.
	 */
	private void addMenuItem(String title){

		this.titles.add(title);


		switch (title){
			case "家長公告推播":
				this.iconIds.add(R.drawable.icon_bell_yellow);
				break;

			case "學生名單":
				this.iconIds.add(R.drawable.icon_std_list);
				break;

			case "學生課表":
				this.iconIds.add(R.drawable.icon_std_lsn);
				break;

				//本週教學計畫
			case "本週教學計畫":
				this.iconIds.add(R.drawable.icon_plan);
				break;

			case "指定代課":
				this.iconIds.add(R.drawable.icon_room_check);
				break;

			//教室預約
			case "教室預約":
				this.iconIds.add(R.drawable.icon_room_check);
				break;

			// 課堂點名
			case "課堂點名":
				this.iconIds.add(R.drawable.icon_std_check);
				break;


				// 學習歷程
			case "學習歷程紀錄":
				this.iconIds.add(R.drawable.icon_record);
				break;

			case "電子聯絡簿":
				this.iconIds.add(R.drawable.icon_hmbook);
				break;


		}

	}

	//封裝 item, 使其不要只有 string
	private List<JSONObject> items = new ArrayList<>();

	//課堂資料
	private JSONObject lessonData;
	/**
	 * True only when the last getrollcall reply held a non-empty "abstime". It is copied into the
	 * roll-call row's "absentTag" when the menu is built.
	 */
	private boolean hasAbsTime = false;
	private String weekNo = "1";
	/**
	 * Read from the lesson's "rollcall" field in loadLessonData. It decides both whether teachers
	 * get the roll-call row and what status text that row shows.
	 */
	private String rollCall = "0";
	private String absTime = "";



	private List<String> titles = new ArrayList<>();
	private List<Integer> iconIds = new ArrayList<>();


	private RecyclerView recyclerView;

	//上方資料
	private AlleTextView classText;
	private AlleTextView lessonNameText;
	private AlleTextView teacherText;
	/**
	 * Set in bindViews from the lesson's "chklib" field, or "" if missing. "20" selects the
	 * classroom-style header and menu; "10" and "30" select the course-style ones.
	 */
	private String checkLib;
	private boolean annPushEnabled = false;
	/**
	 * Defaults to "1", so the learning-record row can appear before the getNiesetallot reply
	 * arrives. A later reply with another value hides it on rebuild.
	 */
	private String usualScore = "1";

	//模組權限
	private String webClassmgt;
	/**
	 * Both are loaded once in loadSettings from ModuleAuthStore and compared against "3"/"4" and
	 * "4" in buildMenu.
	 */
	private String actRegister;


	private AccountData userInfo;


	//log 用 tag name
	private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);


	private SchoolApp session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session= SchoolApp.getInstance();
		// Registers this screen with the app-wide SchoolApp instance before the layout and data
		// setup run.
		session.registerActivity(this);
		setContentView(R.layout.models_lsnmgt_detail);
		initViews();
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first back event closes the screen; repeated events from a held key go to the
		// default handling.
		if( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)){

			onCancel();
			return true;

		}

		return super.onKeyDown(keyCode, event);
	}



	//取得公告推播設定的 api
	protected void fetchRecords() {

		// Sends an empty parameter object. The reply arrives as "getText", and its record's
		// "act_register_annpush" sets annPushEnabled without rebuilding the menu.
		StdChkApi stdChkApi = new StdChkApi(this);

		// set request json
		JSONObject para = new JSONObject();

		// api
		stdChkApi.fetchText(session.getTargetUrlBase(), para, session.getAccessToken());

	}





	protected void fetchSemesterInfo() {
		try {
			JSONObject para = new JSONObject();
			para.put("seyear", userInfo.getSeyear());
			para.put("sesem", userInfo.getSesem());
			para.put("schno", userInfo.getSchno());

			// The reply arrives as "getdata_info" and only updates weekNo, which is read when the
			// weekly-plan row is tapped.
			new ScoreMgtApi(this).getDataInfo(session.getTargetUrlBase(), para, session.getAccessToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//api 回調
	@Override
	public void onSuccess(JSONArray data, String ApiName, JSONObject record) throws JSONException {

		// Replies for API names other than these four are logged and ignored.
		AppLog.debug(tag, "ApiName = " + ApiName + " para = " + data);

		//by api name

		switch (ApiName){

			case "getdata_info":
				onWeekNoLoaded(data);
				break;

			case "getrollcall":
				onRollCallLoaded(data);
				break;

			case "getNiesetallot":
				onUsualScoreLoaded(data);
				break;

			case "getText":
				// optBoolean yields false when the key is missing.
				annPushEnabled = record.optBoolean("act_register_annpush");
				break;

		}

	}

	/**
	 * Failures are received but no API name has a handler, so a failed request leaves the current
	 * field values and menu as they are.
	 */
	@Override
	public void onFailure(JSONObject error, String Apiname) {

		//依 apiName
		switch (Apiname){


		}

	}

	//請求週次後的事
	private void onWeekNoLoaded(JSONArray data) throws JSONException {

		//無資料
		if ( data.length() < 1){
			// Only the first element of the reply is used. An empty array keeps the previous
			// weekNo.
			return ;
		}


		// 取出 object
		JSONObject obj = data.getJSONObject(0);


		//週次
		this.weekNo = (obj.has("weekno")) ? obj.getString("weekno") : "1";

	}

	//請求點名資料後的事
	private void onRollCallLoaded(JSONArray data) throws JSONException {

		//無資料
		if ( data.length() < 1){
			return ;
		}

		// 取出 object
		JSONObject obj = data.getJSONObject(0);


		//點名時間
		this.absTime = (obj.has("abstime")) ? obj.getString("abstime") : "";
		// An empty or missing "abstime" clears hasAbsTime. The rebuild then shows the pending
		// state for a lesson that needs roll call.
		this.hasAbsTime = !this.absTime.equals("");

		//重整選單
		buildMenu();

	}

	//日常評量設定
	private void onUsualScoreLoaded(JSONArray data) throws JSONException {

		//若無資料
		if (data.length() < 1){
			return ;
		}

		JSONObject obj = (data.length() > 0) ? data.getJSONObject(0) : new JSONObject();

		AppLog.debug(tag, "data = " + obj);

		//是否開放日常評量 (預設 1)
		this.usualScore = (obj.has("usualscore")) ? obj.getString("usualscore") : "1";

		// 重整選單
		buildMenu();

	}

	//設定 上方文字的事
	private void setTopTitle(String title){

		// Adds the toolbar fragment the first time and replaces it on later calls, so the
		// container never holds two. commitAllowingStateLoss lets the commit go through even after
		// the activity state has been saved.
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction fTran = manager.beginTransaction();


		//若沒有 Fragment 
		if (manager.findFragmentById(R.id.modeltopLayout) == null){
			fTran.add(R.id.modeltopLayout, ToolbarFragment.newInstance( title, 4));
			fTran.commitAllowingStateLoss();
		}
		//若有
		else{
			fTran.replace(R.id.modeltopLayout ,ToolbarFragment.newInstance(title, 4));
			fTran.commitAllowingStateLoss();

		}

	}

	//點選取消後的事
	@Override
	public void onCancel() {
		//返回上一頁
		finish();
	}

	//點選
	@Override
	public void onConfirm() {
		//暫無
	}

	//點選 reset 後的事
	@Override
	public void onReset2() {
		// Reset is handled the same as cancel and closes the screen.
		onCancel();
	}

	//初始化 view 元件
	private void initViews() {

		//載入課堂資料
		loadLessonData();

		//取得 user information
		this.userInfo = AccountRepository.getInstance(this).getAccount();

		//設定標題
		setTopTitle(getString(R.string.lsn_detail_title));

		//bind views
		bindViews();

		//載入權限紀錄
		loadSettings();

		//產生選單
		buildMenu();

		//取得該週
		fetchSemesterInfo();

		//取得公告推播設定
		fetchRecords();

		//取得日常評量設定
		fetchUsualScoreSetting();
	}


	@Override
	protected void onResume() {

		super.onResume();

		// Runs on the first start and on every return to this screen, so the roll-call time is
		// refreshed after the roll-call screen closes.
		reportLessonInfo();

	}

	//利用某些資料配製 menu
	private void buildMenu() {

		// get data
		this.titles = new ArrayList<>();
		this.iconIds = new ArrayList<>();

		// optString and optInt give "" and 0 when the keys are missing, which fail the "1" check
		// and the teacher-id match.
		String itemNor = lessonData.optString("itemnor");
		int teaid = lessonData.optInt("teaid");

		// by role

		//教師身分
		if (userInfo.getRole().equals("sch")) {

			if (checkLib.equals("10") || checkLib.equals("30")){

				addMenuItem("學生名單");
				//有日常評量，且app開放評量
				if (itemNor.equals("1") && usualScore.equals("1")){
					addMenuItem("學習歷程紀錄");
				}

				if (webClassmgt.equals("4")||webClassmgt.equals("3")){
					addMenuItem("教室預約");
				}

				addMenuItem("本週教學計畫");
				// 學生課表
				addMenuItem("學生課表");

				// 電子聯絡簿
				if (((session.getProgramFilterMap().containsKey("web-clm2")) || (session.getProgramFilterMap().containsKey("app-clm2")))
						&& (teaid == Integer.parseInt(userInfo.getUserid()))) {
					addMenuItem("電子聯絡簿");
				}
			}else if (checkLib.equals("20")){
				addMenuItem("學生名單");

				if (rollCall.equals("1")){
					addMenuItem("課堂點名");
				}

				if (webClassmgt.equals("4")||webClassmgt.equals("3")){
					addMenuItem("教室預約");
				}
				addMenuItem("學生課表");

				if (session.getProgramFilterMap().containsKey("act_register") && (actRegister.equals("4"))){
					addMenuItem("指定代課");
				}

				// The push row requires web-annpush permission other than "0" and that this user
				// is the lesson's teacher.
				if (!(ModuleAuthStore.getInstance(this).getAuth("web-annpush").equals("0")) && (teaid == Integer.parseInt(userInfo.getUserid()))){
					addMenuItem("家長公告推播");
				}
			}

		//其他身分
		} else if (checkLib.equals("10") || checkLib.equals("30")) {

			if (itemNor.equals("1") && usualScore.equals("1")){
				addMenuItem("學習歷程紀錄");
			}

			addMenuItem("本週教學計畫");

		}

		//準備 titles 並換成 js array

		String[] titles = this.titles.toArray(new String[0]);

		Integer[] iconIds = this.iconIds.toArray(new Integer[0]);

		items = new ArrayList<>();

		for (int i = 0; i < titles.length; i++) {
			JSONObject o = new JSONObject();

			try{
				o.put("title", titles[i]);
				o.put("img", iconIds[i]);


				// Only the roll-call row gets an "absentTag", seeded from hasAbsTime.
				if (titles[i].contains(getString(R.string.lsn_roll_call))){
					o.put("absentTag", this.hasAbsTime);

				}


			} catch (Exception e) {
				e.printStackTrace();
			}
			items.add(o);
		}


		// A new adapter is attached each time so the list shows the replaced items.
		MenuAdapter adapter = new MenuAdapter(this);
		recyclerView.setAdapter(adapter);

	}

	//由 json 抽取資料並放入 UI 中
	@SuppressLint("SetTextI18n")
	private void bindViews() {

		classText = findViewById(R.id.clsText);
		lessonNameText = findViewById(R.id.lsnNameText);
		teacherText = findViewById(R.id.teaText);

		recyclerView = findViewById(R.id.recyclerView);

		//設定分隔線
		recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

		//設定 layout manager
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		try {
			//取得 checkLib
			this.checkLib = (lessonData.has("chklib")) ? lessonData.getString("chklib") : "";

			// 從 json 拿出資料
			String className = (lessonData.has("clsname")) ? lessonData.getString("clsname") : "";
			String subName = (lessonData.has("subname")) ? lessonData.getString("subname") : "";
			String teacher = (lessonData.has("teaStr")) ? lessonData.getString("teaStr") : "";
			String startTime = (lessonData.has("stime")) ? lessonData.getString("stime") : "";
			String endTime = (lessonData.has("etime")) ? lessonData.getString("etime") : "";

			//若有自訂教室
			if (checkLib.equals("20")) {

				String classroom = (lessonData.has("room_desc")) ? lessonData.getString("room_desc") : "";

				// For chklib "20" the top line uses the class name with the start and end times,
				// and the second line shows the room description. Otherwise the top line uses the
				// subject name and the second line shows the class name.
				classText.setText(String.format("%s(%s-%s)", className, DateTools.formatTime(startTime), DateTools.formatTime(endTime)));
				teacherText.setText(teacher);
				lessonNameText.setText(classroom);


			}
			//若有課程
			else {
				classText.setText(String.format("%s(%s-%s)", subName, DateTools.formatTime(startTime), DateTools.formatTime(endTime)));
				teacherText.setText(teacher);
				lessonNameText.setText(className);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}


	//初始化載入資料
	private void loadLessonData() {

		//由 intent 取出資料
		Intent intent = getIntent();
		String lsnStr = intent.getStringExtra("data");

		//手動解析
		try {
			// If the extra cannot be parsed, lessonData stays null and the error dialog below is
			// shown. Its button closes the screen through onCancel.
			this.lessonData = new JSONObject(lsnStr);
			AppLog.debug(tag, "lsn = " + this.lessonData);

			//在確認權限
			this.rollCall = (this.lessonData.has("rollcall")) ? this.lessonData.getString("rollcall") : "0";
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (this.lessonData == null){

			// 課表沒資料
			new AlertDialog.Builder(this)
					.setTitle("課表資料有誤")
					.setPositiveButton("確定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onCancel();
						}
					})
					.show();
		}

	}

	//取得權限等資料
	private void loadSettings() {
		// Reads each permission once per screen creation; buildMenu compares the stored strings
		// without fetching them again.
		this.webClassmgt = ModuleAuthStore.getInstance(this).getAuth("web-classmgt");

		this.actRegister = ModuleAuthStore.getInstance(this).getAuth("act_register");
	}


	private void fetchUsualScoreSetting(){

		ScoreMgtApi api = new ScoreMgtApi(this);

		// send request to server
		api.getNiesetallot(session.getTargetUrlBase(), new JSONObject(), session.getAccessToken());


	}


	//回報課堂資訊並取得點名資料
	private void reportLessonInfo() {

		try {

			//構造 para
			JSONObject para = new JSONObject();

			para.put("schno", this.userInfo.getSchno());
			// getString throws if "lsn_date" or "lesson" is missing. The exception is caught below
			// and no roll-call request is sent.
			para.put("lsndate", this.lessonData.getString("lsn_date"));
			para.put("lesson", this.lessonData.getString("lesson"));

			String chkLib = "";
			if ( lessonData.has("chklib")){
				chkLib = lessonData.getString("chklib");
			}

			String clsNo = "";
			String subNo = "";


			//若是真實
			if (chkLib.equals("20")){
				clsNo = "";
				subNo = (lessonData.has("clscode")) ? lessonData.getString("clscode") : "";
			}
			//若是課表
			else{
				clsNo = lessonData.getString("clsno");
				subNo = (lessonData.has("subno")) ? lessonData.getString("subno") : "";
			}

			para.put("chklib", chkLib);
			para.put("clsno", clsNo);
			para.put("subno", subNo);

			ScoreMgtApi api = new ScoreMgtApi(this);
			// The reply arrives as "getrollcall" and updates absTime and the menu.
			api.getRollcall(session.getTargetUrlBase(), para, session.getAccessToken());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
