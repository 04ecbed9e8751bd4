/*
 * Shows one class's roll call for a date and period, lets a teacher or a student cadre set each
 * student's absence type, and submits the result. onCreate calls setupPage, which reads intent
 * extras and the classInfo profile held by SchoolApp, builds the top bar and date bar, and
 * requests the page data through AbsentApi. Replies come back through onSuccess, which dispatches
 * on the API name: the options reply fills the absence-type tables (parseOptions) and then
 * rebuilds the students list that StudentAdapter draws (bindStudents). A teacher tap opens
 * MorningAbsentStdActivity and reloads on return, while a cadre tap edits the entry in place
 * through showLibDialog. Saving flattens every student's absents and acrrs into one array and
 * sends it through the cadre or the teacher request; rollcallType "2" narrows both the query and
 * the save to the single period absOrder.
 */
package tw.com.gartavan.app.scss12.schapp.models.morning_absent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.api.AbsentApi;
import app.api.EduPointService;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.color.ColorMapper;
import app.core.ActionListener;
import app.core.AppLog;
import app.core.DateBarFragment;
import app.core.KeyInputListener;
import app.core.SchoolApp;
import app.core.ToolbarFragment;
import app.data.AccountRepository;
import app.data.CourseCache;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.util.DateTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.PersonalPhotoLoader;

public class MorningAbsentClassActivity extends NetworkStatusActivity implements ApiCallback, ActionListener, KeyInputListener {

	/**
	 * Simple class name, taken after the last dot of the full name, used as the AppLog tag.
	 */
	private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
	/**
	 * Maps an absence-type code to its label. parseOptions fills it with "" for attendance plus
	 * every simbollibs_all entry, and bindStudents looks names up here, so it must be filled
	 * before bindStudents runs. It is never cleared, so repeated loads only overwrite equal keys.
	 */
	private final HashMap<String, String> libNameMap = new HashMap<>();
	/**
	 * Fixed when the activity is constructed; nowDate is compared against it as an integer to
	 * decide isFuture.
	 */
	private final String todayDate = DateTools.currentTimestamp(8);
	private SchoolApp session;
	private AccountData userInfo;
	/**
	 * Date of the roll call on screen. readIntentExtras replaces it with the intent extra and
	 * onKeyInput with the date-bar pick, and every request sends it.
	 */
	private String nowDate = DateTools.currentTimestamp(8);
	private AlleTextView classText;
	private AlleTextView teacherText;
	private AlleTextView statusText;
	private RecyclerView studentList;
	private AlleTextView lessonText;
	private AlleTextView lessonTimeText;
	private AlleTextView stdRollcallText;
	private AlleTextView teacherVerifyText;
	private ProgressDialog loadingDialog;

	/**
	 * True when nowDate is later than todayDate. It blocks row clicks, hides the edit icons and
	 * forces toolbar type 4.
	 */
	private boolean isFuture = false;
	private String schoolYear;
	private String semester;
	private String classId;
	private List<BaseClassInfo> itemList; // 課表
	private LayoutInflater inflater;
	private ToolbarFragment titleFragment;
	/**
	 * One server JSONObject per student, extended with abslib, abslibname and leaveArray. The
	 * adapter, the click handlers, onActivityResult and saveRollcall all share this list, and
	 * bindStudents replaces it wholesale.
	 */
	private ArrayList<JSONObject> students = new ArrayList<>();
	private StudentAdapter studentAdapter;
	/**
	 * libOptions and libNames are parallel: index i of libNames is the label of libOptions entry
	 * i, and the picker dialog relies on that to map a clicked row back to its code.
	 */
	private ArrayList<JSONObject> libOptions;
	private String[] libNames;
	private String authToken = "1";
	private boolean fromEduhr;
	private ClassTabAdapter classTabAdapter;
	private ArrayList<JSONObject> teacherList = new ArrayList<>();
	/**
	 * Index of the student sent to MorningAbsentStdActivity; onActivityResult writes the returned
	 * periods back into that entry.
	 */
	private int currentPos = 0;
	/**
	 * Set by in-place cadre edits and returned results, cleared after a successful save; onCancel
	 * asks before leaving while it is true.
	 */
	private boolean hasUnsaved = false;
	/**
	 * Deadline shown in the status line when nothing has been recorded yet. It starts from
	 * classInfo etime and, in mode "1", parseOptions replaces it with rollcall_etime1.
	 */
	private String endTime = "";
	/**
	 * "1" and "2" select two behaviours: "2" sends and filters by absOrder, while "1" requests
	 * symptoms and takes each student's label from the first absent record.
	 */
	private String rollcallType = "";
	/**
	 * Period number from the intent, -1 when the extra is missing.
	 */
	int absOrder = -1;
	/**
	 * Read from the options reply's config; "1" makes every simbollibs entry selectable. It keeps
	 * its previous value when the reply has no config.
	 */
	private String rollcallConfigType = "";
	/**
	 * Lesson and class details (names, lsnid, schno, etime) taken from SchoolApp's user profile in
	 * readIntentExtras.
	 */
	private JSONObject classInfo = new JSONObject();

	boolean isEdit = false;
	boolean isStudent = false;
	/**
	 * Index into teacherList of the verifying teacher chosen in the submit dialog;
	 * sendCadreRollcall reads it.
	 */
	private int selectedTeacherPos = 0;
	/**
	 * Sign status of the last loaded sheet; setupTopBar treats "1" and "2" as complete for student
	 * logins.
	 */
	String signStatus = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = SchoolApp.getInstance();
		session.registerActivity(this);

		setContentView(R.layout.models_morning_absent_class);
		setupPage();
	}

	/**
	 * Date-bar callback: stores the picked date, recomputes isFuture and rebuilds the toolbar,
	 * then reloads the list. If either date fails to parse, isFuture and the toolbar keep their
	 * old state, but the reload still runs.
	 */
	@Override
	public void onKeyInput(String keyInfo) { // 日曆bar callback
		nowDate = keyInfo;
		try {
			// Compares the two date strings as integers, so a later date must produce a larger
			// number for this to hold.
			isFuture = Integer.parseInt(nowDate) > Integer.parseInt(todayDate);
			setupTopBar();

		} catch (Exception e) {
		}
		loadStudentData();
	}

	// 初始化
	private void setupPage() {

		// userInfo must be set before setupTopBar, which reads its role, and before
		// loadStudentData, which sends its year and semester.
		userInfo = AccountRepository.getInstance(this).getAccount(); // 使用者
		inflater = LayoutInflater.from(this);
		// Created before findViews so the RecyclerView can be attached to it there.
		studentAdapter = new StudentAdapter(this);
		loadingDialog = new ProgressDialog(this);
		// Starts with the empty teacherList; setTeacherList later hands it a new list through
		// updateItems.
		classTabAdapter = new ClassTabAdapter(this, teacherList);

		// Must run before setupTopBar and loadStudentData, which depend on isEdit, isStudent,
		// classId, rollcallType and nowDate set here.
		readIntentExtras();
		setupTopBar();
		setupDateBar();
		findViews();
		initListeners();

		// Asynchronous; the reply reaches onSuccess under "getoption" and fills the list there.
		loadStudentData();
		// Only cadre logins need the teacher list, which the submit dialog offers for choosing the
		// verifying teacher.
		if (isStudent) {
			fetchClassTeachers();
		}

		// The header is built at once from classInfo and does not wait for the request.
		String s_date = String.format("%s%s", DateTools.formatWithPattern(nowDate, false, "32"), DateTools.weekdayLabel(nowDate));
		String classname_new = classInfo.optString("classname_new");
		String courseInfo = String.format("%s %s %s", s_date, classInfo.optString("name"), classname_new);
		lessonText.setText(courseInfo);

		// Default deadline; in mode "1" parseOptions later replaces it with the configured value.
		endTime = classInfo.optString("etime");

		// The original lesson and teacher names are preferred, and the _new names are used only
		// when those are empty.
		String lcname_org = classInfo.optString("lcname_org");
		if (lcname_org == null || lcname_org.isEmpty())lcname_org = classInfo.optString("lcname_new");
		String teaname_org = classInfo.optString("teaname_org");
		if (teaname_org == null || teaname_org.isEmpty())teaname_org = classInfo.optString("teaname_new");
		String tch = String.format("%s-%s", lcname_org, teaname_org);
		// Student logins show the lsnadm_ lesson and teacher names instead.
		if (isStudent){
			tch = String.format("%s-%s", classInfo.optString("lsnadm_lcname_org"),classInfo.optString("lsnadm_teaname_org"));
		}
		// When both parts are empty the format yields just "-", which is blanked.
		if (tch.equals("-")) {
			tch = "";
		}
		teacherText.setText(tch);

	}

	//解析API Response
	private void applyPageData(JSONObject extra) throws JSONException {
		// Stored so onStudentClick can stamp the school year and semester onto the student it
		// opens.
		schoolYear = userInfo.getSeyear(); // 學年度
		semester = userInfo.getSesem(); // 學期
		bindStudents(extra);
	}

	// 學生東西對他修改
	private void onStudentClick(int position) {

		// Future dates are read-only.
		if (isFuture) {
			return;
		}
		JSONObject std = students.get(position);
		// Teacher path: context fields are written onto the shared student object itself, and that
		// object reaches the next screen through SchoolApp's user profile rather than the intent.
		if (!isStudent) {
			currentPos = position;
			try {
				std.put("seyear", schoolYear);
				std.put("sesem", semester);
				std.put("date", nowDate);
				std.put("rollcall_type", rollcallType);
				// absorder is added only in mode "2", matching the query and save rules.
				if (rollcallType.equals("2")) {
					std.put("absorder", absOrder);
				}
				if (fromEduhr) {
					std.put("schno", classInfo.optString("schno"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(MorningAbsentClassActivity.this, MorningAbsentStdActivity.class);
			intent.putExtra("from_eduhr", fromEduhr);

			SchoolApp.getInstance().setUserProfile(std);
			// The result comes back in onActivityResult; for teachers that triggers a full reload.
			startActivityForResult(intent, 1991);
		} else {
			// Cadre path: the absence type is edited in place and saved later.
			showLibDialog(position, std);
		}
	}

	/**
	 * Builds one flat array of {abslib, stdid[, absorder]} items from every student's absents and
	 * acrrs. In mode "2" only absents whose absorder equals absOrder are kept: with absOrder 3, a
	 * student absent in periods 1 and 3 contributes only the period-3 item. Every acrrs entry is
	 * sent, without absorder. A JSONException drops the rest of that one student only. The array
	 * then goes to the cadre or teacher request according to isStudent.
	 */
	private void saveRollcall() throws  JSONException {
		JSONArray para = new JSONArray();
		for (int i = 0; i < students.size(); i++) {
			JSONObject std = students.get(i);
			AppLog.log(logTag, "saveListener: at 496 => std = " + std);
			try {
				JSONArray absents;
				if (std.has("absents")) {
					absents = std.getJSONArray("absents");
				} else {
					absents = new JSONArray();
				}
				for (int j = 0; j < absents.length(); j++) {
					JSONObject absent = absents.getJSONObject(j);
					JSONObject item = new JSONObject();
					// optInt yields 0 for a missing absorder or stdid.
					item.put("absorder", absent.optInt("absorder"));
					item.put("abslib", absent.optString("abslib"));
					item.put("stdid", absent.optInt("stdid"));
					// 假別模式，只帶入選取假別
					if (rollcallType.equals("2")) {
						if (absent.optInt("absorder") == absOrder) { // 有該假別時
							para.put(item);
						}
					} else {
						para.put(item);
					}
				}
				// acrrs holds the cadre's in-place picks written by showLibDialog.
				JSONArray acrrs;
				if (std.has("acrrs")) {
					acrrs = std.getJSONArray("acrrs");
				} else {
					acrrs = new JSONArray();
				}

				for (int j = 0; j < acrrs.length(); j++) {
					JSONObject acrr = acrrs.getJSONObject(j);
					JSONObject item = new JSONObject();
					item.put("abslib", acrr.optString("abslib"));
					item.put("stdid", acrr.optInt("stdid"));
					para.put(item);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		AppLog.log(logTag, "para.length() = " + para.length());
		AppLog.log(logTag, "para = " + para);
		if (isStudent) {
			sendCadreRollcall(para);
		} else {
			submitSimpleRollcall(para);
		}
	}

	// 更新課表
	private void loadItemList() {
		// Copies every cached course into a fresh itemList.
		List<BaseClassInfo> items = CourseCache.getInstance(MorningAbsentClassActivity.this).getAll();
		itemList = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			BaseClassInfo item = items.get(i);
			item.getYear();
			itemList.add(item);
		}
	}

	/**
	 * Updates the sign-status and status texts from extra, then rebuilds students from extra's
	 * "students" array. Each student gets an abslib/abslibname pair for its main label and a
	 * leaveArray of display chips: one "rollcall" chip per distinct abslib in absents and one
	 * "leave" chip per distinct id in stdleaves, each listing its absorder_sn values joined by
	 * "、". LinkedHashMap keeps the chips in first-seen order.
	 */
	private void bindStudents(final JSONObject extra) throws JSONException {

		JSONArray stds = extra.optJSONArray("students");
		signStatus = extra.optString("acr_sign_status");

		// acr_sign_status 點名單簽核狀態
		switch (signStatus) {
			case "0": {
				String stdName = extra.optString("acr_stdname");
				String acr_rollcall_time = extra.optString("acr_rollcall_time");
				String teaName = extra.optString("acr_sign_teaname");
				acr_rollcall_time = DateTools.formatWithPattern(acr_rollcall_time, false, "6");
				String stdRollcallStr = String.format("%s %s送出點名給%s", stdName, acr_rollcall_time, teaName);
				stdRollcallText.setText(stdRollcallStr);
				teacherVerifyText.setVisibility(View.VISIBLE);
				break;
			}
			// The toolbar is rebuilt because setupTopBar reads signStatus, which moves a student
			// login from type 165 to type 4.
			case "1":
			case "2": {

				// 點名完成
				String acr_pass_time = extra.optString("acr_pass_time");
				String acr_pass_teaname = extra.optString("acr_pass_teaname");
				acr_pass_time = DateTools.formatWithPattern(acr_pass_time, false, "6");
				stdRollcallText.setText(String.format("%s %s完成點名", acr_pass_teaname, acr_pass_time));
				teacherVerifyText.setVisibility(View.GONE);
				setupTopBar();
				break;
			}
			default: {
				teacherVerifyText.setVisibility(View.GONE);

				// A non-empty ldatetime means the roll call was already taken and is shown in
				// green; otherwise an orange prompt appears, naming the deadline when endTime is
				// set.
				String ldatetime = extra.optString("ldatetime");
				if (ldatetime.length() > 0) { // 有點名時間，顯示已點名
					ldatetime = DateTools.formatWithPattern(ldatetime, false, "6");
					statusText.setText(String.format("%s 已點名", ldatetime));
					statusText.setTextColor(Color.parseColor("#0ba559"));

				} else { // 沒有點名紀錄

					String as = "尚未點名";
					if (!endTime.isEmpty()) { // 有截止時間
						as = String.format("請於%s前完成點名", DateTools.formatTime(endTime));
					}

					statusText.setText(as);
					statusText.setTextColor(Color.parseColor("#eb590c"));
				}
				break;
			}
		}

		// Without a students array the previous list stays on screen and a failure toast is shown.
		if (stds != null) {

			students = new ArrayList<>();
			for (int i = 0; i < stds.length(); i++) {

				JSONObject student = stds.getJSONObject(i);
				JSONArray absents = student.optJSONArray("absents"); // 節次
				JSONArray stdleaves = student.optJSONArray("stdleaves"); // 請假紀錄
				JSONArray leaveArray = new JSONArray();

				JSONArray acrrs = student.optJSONArray("acrrs"); // 節次記錄
				// The first acrrs entry sets the label; a matching absents record below may
				// overwrite it.
				if (acrrs != null && acrrs.length() > 0) {
					JSONObject acrr = acrrs.getJSONObject(0);
					student.put("abslib", acrr.get("abslib"));
					student.put("abslibname", libNameMap.get(acrr.get("abslib")));
				}

				if (absents != null && absents.length() > 0) {

					// Groups absents by abslib, for example [{A,1},{B,2},{A,3}] gives A:[1,3] and
					// B:[2], which become the chips "A 1、3" and "B 2".
					Map<String, JSONArray> sparesList = new LinkedHashMap<>();
					for (int j = 0; j < absents.length(); j++) {
						JSONObject absent = absents.getJSONObject(j);
						String abslib = absent.optString("abslib");

						JSONArray temp = new JSONArray();
						if (sparesList.containsKey(abslib)) {
							temp = sparesList.get(abslib);
						}
						// Each record is copied through a toString round trip, so the grouped
						// entries share no objects with absents.
						temp.put(new JSONObject(absent.toString()));
						sparesList.put(abslib, temp);
					}
					ArrayList<JSONArray> list = new ArrayList<>(sparesList.values());

					// abslib and its label are taken from the first record of each group, and
					// every record adds its period label.
					for (int j = 0; j < list.size(); j++) {
						JSONArray currentList = list.get(j);
						JSONObject item = new JSONObject();
						String abslibname = "";
						String abslib = "";
						String lsnstr = "";
						for (int k = 0; k < currentList.length(); k++) {
							JSONObject absent = currentList.getJSONObject(k);
							if (k == 0) {
								abslib = absent.optString("abslib");
								abslibname = libNameMap.get(abslib);
							}
							String absorder_sn = absent.optString("absorder_sn");

							if (lsnstr.isEmpty()) {
								lsnstr = absorder_sn;
							} else {
								lsnstr = String.format("%s、%s", lsnstr, absorder_sn);
							}
						}

						item.put("abslib", abslib);
						item.put("abslibname", abslibname);
						item.put("lsnstr", lsnstr);
						item.put("type", "rollcall");
						leaveArray.put(item);
					}

					//顯示選的那一個的假別

					try {
						// Outside mode "1" the label comes from the absent whose absorder equals
						// absOrder; if none matches, the earlier value stays. Mode "1" always
						// takes the first record.
						if (!rollcallType.equals("1")) {
							for (int j = 0; j < absents.length(); j++) {
								JSONObject absent = absents.getJSONObject(j);
								if (absent.optInt("absorder") == absOrder) {
									student.put("abslib", absent.get("abslib"));
									student.put("abslibname", libNameMap.get(absent.get("abslib")));
									break;
								}
							}
						} else {
							JSONObject absent = absents.getJSONObject(0);
							student.put("abslib", absent.get("abslib"));
							student.put("abslibname", libNameMap.get(absent.get("abslib")));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				if (stdleaves != null && stdleaves.length() > 0) {

					// Leave records are grouped by id; optInt makes a missing id 0, so such
					// records share one group.
					Map<Integer, JSONArray> sparesList = new LinkedHashMap<>();
					for (int j = 0; j < stdleaves.length(); j++) {
						JSONObject absent = stdleaves.getJSONObject(j);
						// abslib and sign_status come from the first record of each group.
						Integer abslib = absent.optInt("id");

						JSONArray temp = new JSONArray();
						if (sparesList.containsKey(abslib)) {
							temp = sparesList.get(abslib);
						}
						temp.put(new JSONObject(absent.toString()));
						sparesList.put(abslib, temp);
					}
					ArrayList<JSONArray> list = new ArrayList<>(sparesList.values());

					for (int j = 0; j < list.size(); j++) {
						JSONArray currentList = list.get(j);
						JSONObject item = new JSONObject();
						String abslibname = "";
						String abslib = "";
						String lsnstr = "";
						String sign_status = "";
						for (int k = 0; k < currentList.length(); k++) {
							JSONObject absent = currentList.getJSONObject(k);
							if (k == 0) {
								abslib = absent.optString("abslib");
								abslibname = libNameMap.get(abslib);
								sign_status = absent.optString("sign_status");      //假別節次簽核狀態
							}
							String absorder_sn = absent.optString("absorder_sn");

							if (lsnstr.isEmpty()) {
								lsnstr = absorder_sn;
							} else {
								lsnstr = String.format("%s、%s", lsnstr, absorder_sn);
							}
						}

						item.put("abslib", abslib);
						item.put("abslibname", abslibname);
						item.put("lsnstr", lsnstr);
						item.put("type", "leave");
						item.put("sign_status", sign_status);
						leaveArray.put(item);
					}

				}

				// Every student entry gets a leaveArray, possibly empty, which the adapter
				// iterates directly.
				student.put("leaveArray", leaveArray);
				students.add(student);

			}

			// Notified once, after the whole list has been replaced.
			studentAdapter.notifyDataSetChanged();

		}else {
			Toast.makeText(this, "取得點名紀錄失敗", Toast.LENGTH_LONG).show();
		}

	}

	// 上方有關日期部分
	private void setupDateBar() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The first call adds the date bar and later calls replace it. The fragment reports picks
		// back to onKeyInput, since this activity is passed in as its listener.
		Fragment fg = fm.findFragmentById(R.id.modeldatebarLayout);

		if (fg == null) {
			ft.add(R.id.modeldatebarLayout, new DateBarFragment(this, this.nowDate));
			ft.commit();
		} else {
			ft.replace(R.id.modeldatebarLayout, new DateBarFragment(this, this.nowDate));
			ft.commit();
		}
	}

	// 確認要用到的view元件
	private void findViews() {
		classText = (AlleTextView) findViewById(R.id.clsText);
		teacherText = (AlleTextView) findViewById(R.id.teaText);
		statusText = (AlleTextView) findViewById(R.id.statusText);

		// Vertical list bound to studentAdapter; it stays empty until the options reply arrives.
		studentList = (RecyclerView) findViewById(R.id.recyclerView);
		studentList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        studentList.setAdapter(studentAdapter);

		lessonText = (AlleTextView) findViewById(R.id.lsnText);
		lessonTimeText = (AlleTextView) findViewById(R.id.lsnTimeText);
		stdRollcallText = (AlleTextView) findViewById(R.id.stdRollcallText);
		teacherVerifyText = (AlleTextView) findViewById(R.id.teaVerifyText);
	}

	// 解析假別選項
	private void parseOptions(JSONArray para, JSONObject extra) throws JSONException {
		// Builds the selectable options. "出席" (attendance, code "") always comes first, then each
		// simbollibs entry whose rollcall flag is true. For example, items L1 (rollcall true) and
		// L2 (false) give ["出席","L1"], or ["出席","L1","L2"] when rollcallConfigType is "1". A
		// student login keeps only the entry labelled 曠課.
		JSONArray simbollibs;
		if (extra.has("simbollibs")) {
			simbollibs = extra.getJSONArray("simbollibs");
		} else {
			simbollibs = new JSONArray();
		}

		JSONArray simbollibs_all;
		if (extra.has("simbollibs_all")) {
			simbollibs_all = extra.getJSONArray("simbollibs_all");
		} else {
			simbollibs_all = new JSONArray();
		}

		JSONObject rollcallconfig = extra.optJSONObject("rollcallconfig");
		JSONObject sysconfig = extra.optJSONObject("sysconfig");
		JSONObject config = extra.optJSONObject("config");
		if (config != null) {
			rollcallConfigType = config.optString("rollcall_type");
		}

		// The configured deadline replaces etime only in mode "1".
		if (rollcallconfig != null && rollcallType.equals("1")) {
			endTime = rollcallconfig.optString("rollcall_etime1");
		}

		libOptions = new ArrayList<>();
		libOptions.add(new JSONObject() {
			{
				put("value", "");
				put("label", "出席");
			}
		});
		// The empty code maps to the attendance label, so students with no absence read as
		// present.
		libNameMap.put("", "出席");
		for (int i = 0; i < simbollibs.length(); i++) {
			JSONObject item = simbollibs.getJSONObject(i);
			String label = item.getString("label");
			boolean rollcall = item.optBoolean("rollcall");
			// Config type "1" overrides each item's own rollcall flag.
			if (rollcallConfigType.equals("1")) {
				rollcall = true;
			}

			// Applied after the config override, so a student login is always limited to that one
			// type.
			if (isStudent) {    //學生登入，只能使用曠課
				rollcall = false;
				if (label.equals("曠課")) {
					rollcall = true;
				}
			}
			item.put("selected", false);
            if (rollcall) {
                libOptions.add(item);
            }
		}
		// Label lookup covers every type in simbollibs_all, including ones that cannot be picked,
		// so existing records still show their names.
		for (int i = 0; i < simbollibs_all.length(); i++) {
			JSONObject item = simbollibs_all.getJSONObject(i);
			String value = item.getString("value");
			String label = item.getString("label");
			libNameMap.put(value, label);
        }
        // Labels are copied in libOptions order to keep the two parallel.
        libNames = new String[libOptions.size()];

		for (int i = 0; i < libOptions.size(); i++) {
			String label = libOptions.get(i).getString("label");
			libNames[i] = label;
		}
	}

	private void initListeners() {

	}

	/**
	 * Replaces teacherList with a new list built from the reply, and points classTabAdapter at it.
	 */
	private void setTeacherList(JSONArray para) throws JSONException {
		teacherList = new ArrayList<>();
		for (int i = 0; i < para.length(); i++) {
			JSONObject teacher = para.getJSONObject(i);
			teacherList.add(teacher);
		}
		classTabAdapter.updateItems(teacherList);
	}

	/**
	 * Chooses the toolbar type and rebuilds the toolbar fragment. The default is 40; a school-role
	 * editor gets 164; a student cadre gets 165 while the sheet is incomplete and 4 once
	 * signStatus is "1" or "2". A future date forces 4 over all of these.
	 */
	private void setupTopBar() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment titlebarFragment = fm.findFragmentById(R.id.modeltopLayout);

		// The role is read from userInfo, so that field must already be set.
		boolean isSchEdit = userInfo.getRole().equals("sch") && isEdit;

		int showType = 40;
		if (isSchEdit) {    //  老師 && 可編輯
			showType = 164;
		} else if (userInfo.getRole().equals("std") && isStudent) {     //  學生登入
			boolean isComplete = signStatus.equals("1") || signStatus.equals("2");
			if (!isComplete) {
				showType = 165;
			} else {
				showType = 4;
			}
		}
		if (isFuture) {
			showType = 4;
		}

		String appname = "班級點名";
		// One specific package name gets a different title.
		if (getPackageName().equals("tw.com.ischool.ntpc")) {
			appname = "上課YO";
		}

		// A new fragment instance is created on each call; it is added the first time and replaces
		// the old one afterwards.
		if (titlebarFragment == null) {
			titleFragment = ToolbarFragment.newInstance(appname, showType);
			ft.add(R.id.modeltopLayout, titleFragment);
			ft.commit();
		} else {
			titleFragment = ToolbarFragment.newInstance(appname, showType);
            ft.replace(R.id.modeltopLayout, titleFragment);
            ft.commit();
        }
    }

	/**
	 * Cadre picker for one student's absence type. If any of the student's stdleaves has the
	 * current absOrder, a notice appears instead, because leave records for that period can't be
	 * changed here.
	 */
	private void showLibDialog(final int position, final JSONObject std) {
		View view = LayoutInflater.from(this).inflate(R.layout.models_lsn_student_rollcall_lib_dialog, null);
		AlertDialog alertDialog = new AlertDialog.Builder(this).setView(view).create();

		ListView listView = (ListView) view.findViewById(R.id.listview);
		TextView noText = (AlleTextView) view.findViewById(com.youth.banner.R.id.text2);
		TextView nameText = (AlleTextView) view.findViewById(R.id.text3);

		JSONArray stdleaves;
		if (std.has("stdleaves")) {
			stdleaves = std.optJSONArray("stdleaves");
		} else {
			stdleaves = new JSONArray();
		}

		boolean canEdit = true;
		for (int i = 0; i < stdleaves.length(); i++) {
			try {
				JSONObject leave = stdleaves.getJSONObject(i);
				if (leave.optInt("absorder") == absOrder) {
					canEdit = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (canEdit) {

			// Overrides getView so each row's check mark follows the ListView's checked position,
			// including on recycled rows.
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.models_lsn_student_rollcall_lib_item, libNames) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					boolean checked = ((ListView) parent).isItemChecked(position);

					CheckedTextView checkedText = (CheckedTextView) view.findViewById(android.R.id.text1);
					checkedText.setChecked(checked);

					return view;
				}
			};

			String seatNo = std.optString("no");
			seatNo = String.format("%s 號", seatNo);
			listView.setAdapter(adapter);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			// The current choice is preselected by matching the label abslibname, not the code.
			String alid = std.optString("abslib");
			String lstr = std.optString("abslibname");
			for (int i = 0; i < libNames.length; i++) {

				if (lstr.equals(libNames[i])) {
					listView.setItemChecked(i, true);
					break;
				}
			}

			noText.setText(seatNo);
			nameText.setText(std.optString("name"));

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
					AppLog.log(logTag, "which = " + which);

					try {

						// which indexes both libOptions and libNames, which parseOptions builds in
						// the same order.
						JSONObject item = libOptions.get(which);
						String lsnmemo = libNames[which];

						std.put("abslibname", lsnmemo);
						try {
							String abslib = item.optString("value");
							std.put("abslib", abslib);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						AppLog.log(logTag, "item = " + std);

						// The pick becomes a one-entry array that replaces any earlier acrrs or
						// absents, carrying absOrder, the code, the label and the student's id.
						JSONArray lsnArray = new JSONArray();

						JSONObject lsnItem = new JSONObject();
						try {
							lsnItem.put("absorder", absOrder);
							lsnItem.put("abslib", item.optString("value"));
							lsnItem.put("lsnmemo", lsnmemo);
							lsnItem.put("stdid", std.optInt("id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						lsnArray.put(lsnItem);

						// Only cadre edits mark the screen as unsaved.
						if (isStudent) {
							std.put("acrrs", lsnArray);
							hasUnsaved = true;
						} else {
							std.put("absents", lsnArray);
						}
						studentAdapter.notifyDataSetChanged();

					} catch (JSONException e) {
						e.printStackTrace();
					}

					alertDialog.dismiss();
				}
			});

			// The window is sized after show. Integer division runs first, so a 1081-pixel screen
			// gives 360 * 2 = 720.
			alertDialog.show();

			// The width is two thirds of the value returned by getScreenWidth.
			alertDialog.getWindow().setLayout(session.getScreenWidth() / 3 * 2, ViewGroup.LayoutParams.WRAP_CONTENT);

			alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		} else {

			// Shown when the student has a leave record for this period.
			new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("學生無法更動此假別，要請老師協助修改喔。").setPositiveButton(R.string.confirm, null).show();

		}
	}

	/**
	 * Draws one row per entry of the outer students list and reads the outer isFuture and userInfo
	 * fields.
	 */
	class StudentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final Context context;

        public StudentAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Follows whatever list students currently points to, so it must be notified after
            // bindStudents swaps the list.
            return students.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = students.get(position);
            StudentViewHolder studentHolder = (StudentViewHolder) holder;
			int _id = item.optInt("id");
            String no = item.optString("no");
            String noLabel = String.format("%s號", no);
            String name = item.optString("name");
            String sex = item.optString("sex");
			String abslib = item.optString("abslib");
			String abslibname = item.optString("abslibname");
			// The period text comes from "lsn", which onActivityResult sets.
			String lsnstr = item.optString("lsn");
			String app_member_login_active = item.optString("app");

			// An empty label is shown as attendance.
			if (abslibname.equals("")) {
				abslibname = "出席";
			}
			String stdno = item.optString("stdno");
			JSONArray leaveArray = item.optJSONArray("leaveArray");

			// The app marker appears only when "app" is "1".
			if (app_member_login_active.equals("1")) {
				studentHolder.appText.setVisibility(View.VISIBLE);
			} else {
				studentHolder.appText.setVisibility(View.GONE);
			}

			PersonalPhotoLoader.showStudentPhoto(studentHolder.image, userInfo.getSchno(),  _id);
			// A blank seat number hides its view, though its text is still set.
			if (no.isEmpty()) {
				studentHolder.numberText.setVisibility(View.GONE);
			} else {
				studentHolder.numberText.setVisibility(View.VISIBLE);
			}
			studentHolder.numberText.setText(noLabel);
			studentHolder.nameText.setText(name);
            // Sex "1" gets one label and colour, and any other value gets the other.
            studentHolder.sexText.setText(sex.equals("1") ? "男" : "女");
            studentHolder.sexText.setTextColor(Color.parseColor(sex.equals("1") ? "#53b0ff" : "#ea8bb0"));

			studentHolder.libnameText.setText(abslibname);
			int color = Color.parseColor(ColorMapper.colorForCode(abslib));
			studentHolder.libnameText.setTextColor(color);
			studentHolder.lsnText.setText(lsnstr);
			if (isFuture) {
				studentHolder.libIcon.setVisibility(View.GONE);
			} else {
				studentHolder.libIcon.setVisibility(View.VISIBLE);
			}

			// Rows are recycled, so the old chips are removed first; otherwise they would pile up
			// on each rebind.
			studentHolder.lsnLayout.removeAllViews();

			// One chip view is inflated and added for each leaveArray entry built in bindStudents.
			for (int i = 0; i < leaveArray.length(); i++) {
				try {
					JSONObject obj = leaveArray.getJSONObject(i);
					View lsnView = inflater.inflate(R.layout.models_morning_absent_class_lsn_item, null, false);

					AlleTextView typeText = (AlleTextView) lsnView.findViewById(R.id.typeText);
					CardView libLayout = (CardView) lsnView.findViewById(R.id.libLayout);
					AlleTextView libText = (AlleTextView) lsnView.findViewById(R.id.libText);
					AlleTextView lsnText = (AlleTextView) lsnView.findViewById(R.id.lsnText);
					AlleTextView statusText = (AlleTextView) lsnView.findViewById(R.id.statusText);

					String type = obj.optString("type");
					String abslib2 = obj.optString("abslib");
					String abslibname2 = obj.optString("abslibname");
					String lsnstr2 = obj.optString("lsnstr");
					String sign_status = obj.optString("sign_status");  //假別節次簽核狀態 : 1. 簽核中；2. 已退回；9. 已簽核
					// Rollcall chips hide the status view; leave chips keep it.
					if (type.equals("rollcall")) {// 類型
						typeText.setText("【點】");
						statusText.setVisibility(View.GONE);
					} else {//假別
						typeText.setText("【假】");
					}
					libLayout.setCardBackgroundColor(Color.parseColor(ColorMapper.colorForCode(abslib2)));
					libText.setText(abslibname2);
					lsnText.setText(lsnstr2);

					// Status codes 1, 2 and 9 get their own text and colour; other values leave
					// the layout's default text.
					switch (sign_status) {
						case "1":
							statusText.setText("簽核中");
							statusText.setTextColor(Color.parseColor("#0ca000"));
							break;
						case "2":
							statusText.setTextColor(Color.parseColor("#f52a2a"));
							statusText.setText("已退回");
							break;
						case "9":
							statusText.setTextColor(Color.parseColor("#2f82b5"));
							statusText.setText("已簽核");
							break;
						default:
							break;
					}

					studentHolder.lsnLayout.addView(lsnView);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}


        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_morning_absent_class_list_item, parent, false);
            return new StudentViewHolder(view);
        }

        class StudentViewHolder extends RecyclerView.ViewHolder {

			RelativeLayout layout;
            AlleTextView numberText;
            AlleTextView nameText;
            AlleTextView sexText;
			AlleTextView appText;
			AlleTextView libnameText;
			RoundedImageView image;
			LinearLayout libBtn;
			AlleTextView lsnText;
            LinearLayout libIcon;
			LinearLayout lsnLayout;

            StudentViewHolder(View binding) {
                super(binding);
				this.layout = (RelativeLayout) binding.findViewById(R.id.layout);
				this.numberText = (AlleTextView) binding.findViewById(R.id.numberText);
				this.nameText = (AlleTextView) binding.findViewById(R.id.nameText);
				this.sexText = (AlleTextView) binding.findViewById(R.id.sexText);
				this.appText = (AlleTextView) binding.findViewById(R.id.appText);
				this.libnameText = (AlleTextView) binding.findViewById(R.id.libnameText);
				this.image = (RoundedImageView) binding.findViewById(R.id.image);
				this.libBtn = (LinearLayout) binding.findViewById(R.id.libBtn);
				this.lsnText = (AlleTextView) binding.findViewById(R.id.lsnText);
				this.libIcon = (LinearLayout) binding.findViewById(R.id.libIcon);
				this.lsnLayout = (LinearLayout) binding.findViewById(R.id.lsnLayout);

				// Only the icon starts an edit. A negative adapter position means the row is no
				// longer bound and is ignored.
				this.libIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
						if (getAdapterPosition() < 0) return;
						onStudentClick(getAdapterPosition());
					}
                });
            }
        }
    }

	/**
	 * Teacher grid in the submit dialog; the row at selectedTeacherPos is highlighted, and tapping
	 * a row moves the selection and redraws.
	 */
	public class ClassTabAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private List<JSONObject> items;

		public ClassTabAdapter(Context context, List items) {
			this.inflater = LayoutInflater.from(context);
			this.items = items;
		}

		/**
		 * Replaces the backing list and redraws; setTeacherList calls it with each new teacher
		 * list.
		 */
		public void updateItems(List<JSONObject> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Items have no stable ids.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			TabViewHolder holder;
			// Views are recycled, with their child views cached in a TabViewHolder stored as the
			// tag.
			if (convertView == null) {

				holder = new TabViewHolder();
				convertView = inflater.inflate(R.layout.item_type6, parent, false);

				holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
				holder.icon = (ImageView) convertView.findViewById(R.id.img);
				holder.label = (AlleTextView) convertView.findViewById(com.youth.banner.R.id.text);

				convertView.setTag(holder);

			} else {
				holder = (TabViewHolder) convertView.getTag();
			}

			JSONObject item = (JSONObject) getItem(position);
			String scname = item.optString("scname");
			String teaname = item.optString("teaname");
			// The label reads teacher name, then class name, joined by "-".
			String label = String.format("%s-%s", teaname, scname);


			// The selected row gets the pressed background, white text and the visible icon.
			if (position == selectedTeacherPos) {
				holder.layout.setBackgroundResource(R.drawable.pub_btn_blue_press40);
				holder.label.setTextColor(Color.parseColor("#ffffff"));
				holder.icon.setVisibility(View.VISIBLE);
			} else {
				holder.layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke10);
				holder.label.setTextColor(Color.parseColor("#000000"));
				holder.icon.setVisibility(View.GONE);
			}

			final LinearLayout lay = holder.layout;
			// The listener is set again on every bind so it captures the current position.
			lay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectedTeacherPos = position;
					notifyDataSetChanged();
				}
			});
			holder.label.setText(label);
			return convertView;
		}

		public final class TabViewHolder {
			LinearLayout layout;
			AlleTextView label;
			ImageView icon;
		}

	}

	/**
	 * Cadre submit dialog: a grid for choosing the verifying teacher, the same date and lesson
	 * header as the page, a close button, and a send button that runs saveRollcall.
	 */
	private void showSubmitDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_morning_absent_class_std_rollcall_check_lsn, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		ImageView closeBtn = (ImageView) view.findViewById(R.id.closeBtn);
		AlleTextView titleText = (AlleTextView) view.findViewById(R.id.titleText);
		CardView sendBtn = (CardView) view.findViewById(R.id.sendBtn);
		GridView grid = (GridView) view.findViewById(R.id.list);

		// Shares classTabAdapter, so the teacher list and the selection persist between dialog
		// openings.
		grid.setAdapter(classTabAdapter);

		String s_date = String.format("%s%s", DateTools.formatWithPattern(nowDate, false, "32"), DateTools.weekdayLabel(nowDate));
		String s_classname = classInfo.optString("classname_new");
		titleText.setText(String.format("%s %s %s", s_date, classInfo.optString("name"), s_classname));

		final AlertDialog dialog = builder.create();
		// The window background is made transparent, so only the inflated layout draws.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// The dialog is dismissed only when saveRollcall returns without a JSONException.
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					saveRollcall();
					dialog.dismiss();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		dialog.show();
	}

	/**
	 * Reads the launch extras. absorder defaults to -1 and the three flags default to false.
	 */
	private void readIntentExtras() {
		authToken = getIntent().getStringExtra("auth");
		nowDate = getIntent().getStringExtra("nowDate");
		classId = getIntent().getStringExtra("classid");
		rollcallType = getIntent().getStringExtra("rollcall_type");
		absOrder = getIntent().getIntExtra("absorder", -1);
		// The starting screen must have put the lesson's JSON into SchoolApp's user profile.
		classInfo = SchoolApp.getInstance().getUserProfile();

		fromEduhr = getIntent().getBooleanExtra("from_eduhr", false);
		isEdit = getIntent().getBooleanExtra("isedit", false);
		isStudent = getIntent().getBooleanExtra("isstd", false);

		// If either date fails to parse, isFuture keeps its current value.
		try {
			isFuture = Integer.parseInt(nowDate) > Integer.parseInt(todayDate); // 是否為未來
		} catch (Exception e) {
		}
	}

	/**
	 * Sends the cadre's flattened array with the date, period, lesson id and the verifying
	 * teacher. Any exception while building the request, such as an empty teacherList, is printed
	 * and nothing is sent.
	 */
	protected void sendCadreRollcall(JSONArray para) { //學生送出點名
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.show();
		try {
			JSONObject param = new JSONObject();
			param.put("date", nowDate);
			param.put("method", "cadreRollCall");
			param.put("absorder", absOrder);
			param.put("lsnid", classInfo.optInt("lsnid"));
			param.put("absentstds", para);
			// teacherList must already hold the teachers from the getClsTeaDatas request.
			JSONObject tea = teacherList.get(selectedTeacherPos);
			param.put("sign_teaid", tea.optInt("teaid"));
			param.put("sign_teaname", tea.optString("teaname"));

			new AbsentApi(MorningAbsentClassActivity.this).getCadreRollcallList(session.getTargetUrlBase(), param, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for the class's teachers for this date; onSuccess's getClsTeaDatas case fills
	 * teacherList.
	 */
	protected void fetchClassTeachers() {   //取得班級老師職班
		try {
			JSONObject param = new JSONObject();
			param.put("date", nowDate);
			param.put("method", "getClsTeaDatas");
			new AbsentApi(MorningAbsentClassActivity.this).getCadreRollcall("getClsTeaDatas", SchoolApp.getInstance().getTargetUrlBase(), param, SchoolApp.getInstance().getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests options, students with their absents, app status and leave records, and config for
	 * the class and date. Mode "1" asks for symptoms, and other modes filter by absOrder. The
	 * reply is handled under "getoption".
	 */
	protected void loadStudentData() {
		try {
			JSONObject param = new JSONObject();
			param.put("simbollib", "1");
			param.put("simbolliball", "1");
			param.put("basyear", "1");
			param.put("seyear", userInfo.getSeyear());
			param.put("sesem", userInfo.getSesem());
			param.put("classid", classId);
			param.put("date", nowDate);
			param.put("student", "1");
			param.put("studentwithabsents", "1");
			param.put("studentwithapp", "1");

			param.put("withabsent", "1");
			param.put("config", "1");
			if (rollcallType.equals("1")) {
				param.put("studentwithsymptoms", "1");
			} else {
				param.put("absorder", absOrder);
			}
			param.put("studentwithstdleave", "1");

			if (fromEduhr) {
				param.put("app_schno", classInfo.optString("schno"));
			}
			// year is the first character of classId, so "301" sends "3"; an empty classId throws
			// and the request is skipped.
			param.put("year", classId.substring(0, 1));

			new AbsentApi(MorningAbsentClassActivity.this).getOption(session.getTargetUrlBase(), param, session.getAccessToken());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After a teacher save succeeds, posts an absent_tearollcall record with the date and class.
	 */
	protected void refreshTeaAbsent() {
		try {
			JSONObject param = new JSONObject();
			param.put("op_code", "absent_tearollcall");

			JSONObject opData = new JSONObject();
			opData.put("date", nowDate);
			opData.put("clsno", classId);
			param.put("op_data", opData);

			new EduPointService(MorningAbsentClassActivity.this).insertRecord(session.getTargetUrlBase(), param, session.getAccessToken());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After a cadre save succeeds, posts an absent_stdrollcall record with the date, class, period
	 * and lesson id.
	 */
	protected void refreshStdAbsent() {
		try {
			JSONObject param = new JSONObject();
			param.put("op_code", "absent_stdrollcall");

			JSONObject op_data = new JSONObject();
			op_data.put("date", nowDate);
			op_data.put("clsno", classId);
			op_data.put("absorder", absOrder);
			op_data.put("lsnid", classInfo.optInt("lsnid"));

			param.put("op_data", op_data);

			new EduPointService(MorningAbsentClassActivity.this).insertRecord(session.getTargetUrlBase(), param, session.getAccessToken());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Teacher save request: date, year, class, plus absorder in mode "2" and schno when opened
	 * from eduhr. The reply is checked in onSuccess under updateStabsentlsn.
	 */
	protected void submitSimpleRollcall(JSONArray para) { //老師送出點名
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.show();
		try {
			JSONObject param = new JSONObject();
			param.put("jary", new JSONArray());
			param.put("date", nowDate);
			param.put("year", classId.substring(0, 1));
			param.put("classid", classId);

			if (rollcallType.equals("2")) {
				param.put("absorder", absOrder);
			}
			if (fromEduhr) {
				param.put("app_schno", classInfo.optString("schno"));
			}

			new AbsentApi(MorningAbsentClassActivity.this).updateStAbsentLsn(session.getTargetUrlBase(), param, session.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reached from the back key and from the toolbar; it asks before leaving only while hasUnsaved
	 * is set.
	 */
	@Override
	public void onCancel() {
		// The neutral button only closes the prompt and keeps the screen.
		if (hasUnsaved) {
			new AlertDialog.Builder(this).setCancelable(false)
					.setMessage("點名紀錄尚未儲存，是否繼續返回?")
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MorningAbsentClassActivity.this.finish();
						}
					})
					.setNeutralButton(R.string.cancel, null).show();
		} else {
			finish();
		}
	}

	@Override
	public void onReset2() {

	}

	/**
	 * Three save paths: a school-role editor saves at once, a student cadre first picks a teacher
	 * in the submit dialog, and everyone else confirms first.
	 */
	@Override
	public void onConfirm() {

		if (userInfo.getRole().equals("sch") && isEdit) {
			try {
				saveRollcall();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (userInfo.getRole().equals("std") && isStudent) {
			showSubmitDialog();
		} else {
			new AlertDialog.Builder(this).setCancelable(false)
					.setMessage("是否儲存點名資料？")
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								saveRollcall();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					})
					.setNeutralButton(R.string.cancel, null).show();
		}
	}

	/**
	 * Shows the reply's message, or a generic error when it has none.
	 */
	@Override
	public void onFailure(JSONObject extras, String apiName) {
		try {
			String message = extras.has("message") ? extras.getString("message") : getString(R.string.unkoown_error);
			// Keeps the text after the first colon, so "E1:timeout" shows "timeout"; with no
			// colon, indexOf gives -1 and the whole message stays.
			message = message.substring(message.indexOf(":") + 1);
			new AlertDialog.Builder(MorningAbsentClassActivity.this).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.confirm, null).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only RESULT_OK results are used.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {

			// Student path: rebuilds the entry at currentPos from the returned "lsns" array; the
			// teacher path simply reloads from the server.
			if (isStudent) {
				hasUnsaved = true;
				try {
					String lsnsString = data.getStringExtra("lsns");

					JSONArray lsns = new JSONArray(lsnsString);
					AppLog.log(logTag, "lsns = " + lsns);
					String orders = "";
					String btnlabels = "";
					String ll = "";

					JSONObject std = students.get(currentPos);

					// Each returned item is kept whole as the student's new absents, replacing the
					// old ones.
					JSONArray absents = new JSONArray();
					for (int i = 0; i < lsns.length(); i++) {
						JSONObject lsnItem = lsns.getJSONObject(i);
						btnlabels = lsnItem.optString("abslib");
						ll = lsnItem.optString("lsnmemo");
						int absorder = lsnItem.optInt("absorder");

						// Mode "1": each item with a non-empty abslib appends its absorder_sn and
						// sets the label, so the last such item wins; periods 1 (A), 2 (empty) and
						// 3 (B) give "1、3" with label B. Other modes take the label from the item
						// whose absorder equals absOrder.
						if (rollcallType.equals("1")) {
							if (!btnlabels.isEmpty()) {
								String absorder_sn = lsnItem.optString("absorder_sn");
								if (orders.isEmpty()) {
									orders = absorder_sn;
								} else {
									orders = String.format("%s、%s", orders, absorder_sn);
								}
								std.put("abslib", btnlabels);
								std.put("abslibname", ll);
							}
						} else {
							// 假別模式：顯示所選假別
							if (absorder == absOrder) {
								std.put("abslib", btnlabels);
								std.put("abslibname", ll);
							}
						}
						absents.put(lsnItem);
					}

					// With no period chosen, the label comes from the last item, or stays empty
					// when lsns is empty.
					if (orders.equals("") && rollcallType.equals("1")) {    //未選節次的狀況
						std.put("abslib", btnlabels);
						std.put("abslibname", ll);
					}
					// "lsn" feeds the row's period text in the adapter.
					std.put("lsn", orders);
					std.put("absents", absents);

					studentAdapter.notifyDataSetChanged();

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Teacher edits were saved by the other screen, so the list is fetched again.
				loadStudentData();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is routed to onCancel; repeats fall through to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onCancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Dispatches each reply by its API name.
	 */
	@Override
	public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
		AppLog.log(logTag, "ApiName = " + apiName + " para = " + para);
		AppLog.log(logTag, "ApiName = " + apiName + " extra = " + extra);
		switch (apiName) {
			case "getoption":
				// parseOptions must run before applyPageData, because bindStudents reads
				// libNameMap and endTime set there.
				parseOptions(para, extra);
				loadItemList();
				applyPageData(extra);
				break;
			// 點名成功
			case "cadre_rollcall":
				loadingDialog.dismiss();
				refreshStdAbsent();
				Toast.makeText(MorningAbsentClassActivity.this, "點名完成", Toast.LENGTH_LONG).show();

				hasUnsaved = false;
				// hasUnsaved is cleared before this call so that onCancel finishes without a
				// prompt. setResult runs first, so the result is set before the activity finishes.
				this.setResult(RESULT_OK);
				onCancel();
				break;
			// 導師送出點名
			case "updateStabsentlsn": {
				loadingDialog.dismiss();
				// Success is a value above 0 in the first element, defaulting to 0 when missing.
				int res = para.getJSONObject(0).optInt("value", 0);
				// On success the list reloads to show the server's record and the result is set
				// for the caller, but the screen stays open.
				if (res > 0) {
					refreshTeaAbsent();
					Toast.makeText(MorningAbsentClassActivity.this, "點名完成", Toast.LENGTH_LONG).show();
					loadStudentData();
					hasUnsaved = false;
					this.setResult(RESULT_OK);
				} else {
					// On failure an error is shown only when the reply carries a message.
					String msg = extra.optString("message");
					if (!msg.isEmpty()) {
						new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg).setPositiveButton(R.string.confirm, null).show();
					}
				}
				break;
			}
			// 上課點名所有班級師生資料
			case "getClsTeaDatas":
				// Replaces the teacher grid's data.
				setTeacherList(para);
				break;
		}
	}
}
