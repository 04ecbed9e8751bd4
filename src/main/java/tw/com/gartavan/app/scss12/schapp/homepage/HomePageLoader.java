/*
 * Turns the home page's server responses into display lists and starts the network requests that
 * fetch them. dispatchRefresh maps a module name to one request on its own HomePageResource, whose
 * reply arrives later through the Context's callback. The reply's data is then handed to
 * parseList, which picks the matching builder by the same module name. Each builder returns a
 * JSONArray of row objects, mostly with "title", "content" and "prog_name_en". saveLists
 * separately refreshes the local reference stores that the builders read department and teacher
 * names from.
 */
package tw.com.gartavan.app.scss12.schapp.homepage;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import app.data.TeacherCache;
import app.data.CourseCache;
import app.data.SemesterCache;
import app.data.DeptStore;
import app.data.PositionStore;
import app.data.StudentStore;
import app.data.AccountRepository;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

import app.core.SchoolApp;
import app.core.AppLog;

import app.model.PersonRecord;
import app.model.AccountData;

import app.util.DateTools;

/**
 *	Class for loading and parsing data
 */

class HomePageLoader {
	
	private final Context context;
	private final HomePageResource homeResource;
	private final AccountData user;
	private final SchoolApp   appState;
	/**
	 * Simple class name (text after the last dot), used as the log tag.
	 */
	private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
	
	
	/**
	 * Each loader builds its own HomePageResource, so requests it starts report back to ctx, which
	 * HomePageResource casts to ApiCallback. The account is read once here and used later by
	 * ILsnMgt's role checks.
	 */
	HomePageLoader(Context ctx) {
		this.context = ctx;
		this.homeResource = new HomePageResource(context);
		this.user         = AccountRepository.getInstance(context).getAccount();
		this.appState     = SchoolApp.getInstance();
	}

	
	/**
	 *  dispatch refreshing handler by module name
	 *
	 */
	int dispatchRefresh(String progName){
		// Returns 1 when the module name matched and a request was issued, else 0; unknown names
		// do nothing. Only the request is sent here; the data is handled later in parseList once
		// the callback delivers it.
		int has_refresh=0;
		switch(progName){
			case "lsnmgt_new" :                      //新版課表
			case "web-lsnmgt" :                      //教職員電子班務系統-課表資訊
				has_refresh=1;
				homeResource.requestLessonLog();	//取課表
				break;
			case "web-msg_hub" :                     //教職員電子訊息系統-訊息公告
				has_refresh=1;
				homeResource.requestMessages();		//取訊息
				break;
			case "app-staff-attendance" :            //教職員簽到系統-首頁
				has_refresh=1;
				homeResource.requestAttendance(true);//取今日未完成簽核
				break;
			case "web-leave_agent"    :              //教職員電子班務系統-待辦簽核事項
				has_refresh=1;
				homeResource.requestAttendance(false); //取今日未完成簽核
				break;
			case "web-leave_agent2"   :              //教職員電子班務系統-教職員請假資訊
				has_refresh=1;
				homeResource.requestLeaveInfo(false); //請假、簽到資訊
				break;
			case "app-staff-attendance2":            //教職員簽到系統-首頁
				has_refresh=1;
				homeResource.requestLeaveInfo(true); //請假、簽到資訊
				break;
			case "dailymgt"    :                     //每日工作事項
			case "web-ical"    :                     //教職員電子班務系統-行事曆
			case "web-calendar":                     //教職員電子班務系統-行事曆
				has_refresh=1;
				homeResource.requestDailyMgt();		//取每日工作事項-待辦事項
				break;
		}

		return has_refresh;
	}

	
	/**
	 *  依模組代號處理業務資料
	 *
	 */
	JSONArray parseList(String progName, JSONArray data, JSONObject jobj){
		// Names with no case here, such as "lsnmgt_new" or the attendance modules, get this empty
		// array back.
		JSONArray lists = new JSONArray();

		try {
			switch(progName) {
				case "web-msg_hub"      : lists=ITeeQualaTro(progName,data,jobj); break;    //訊息公告
				case "dailymgt"         : lists=IDailyMgt(progName,data);     break;       //每日工作事項
				case "web-lsnmgt"       : lists=ILsnMgt(progName,data);       break;       //課表
				case "web-leave_agent"  : lists=Ileave_agent(progName,data);   break;       //待辦簽核事項
				case "web-leave_agent2" : lists=Ileave_agent2(progName,data, jobj); break;  //教職員請假資訊
			}

		} catch (Exception e) {
			// Any JSON error or bad substring in a builder ends up here, so the caller gets an
			// empty list for the whole module, not a partial one.
			e.printStackTrace();
		}

		return lists;

	}// end of parseList


	/**
	 *
	 *  待辦簽核事項
	 */
	private JSONArray Ileave_agent(String progName, JSONArray data) throws JSONException {
		JSONArray lists= new JSONArray();
		for (int i = 0; i < data.length(); i++) {
			JSONObject value = new JSONObject();
			JSONObject obj = data.getJSONObject(i);

			// getString throws on a missing key, so one incomplete record empties the whole list
			// through parseList's catch.
			String posname = obj.getString("posname");
			String teaname = obj.getString("teaname");
			String reqclassify_name = obj.getString("reqclassify_name");
			String req_start = obj.getString("req_start");
			String req_end = obj.getString("req_end");
			//請假日期區間：req_start, req_end 補上分隔號碼
			String timestr=(req_start.substring(4,6)+"-"+req_start.substring(6,8)+"  "+req_start.substring(8,10)+":"+req_start.substring(10,12)+" 至 "
							+req_end.substring(4,6)+"-"+req_end.substring(6,8)+"  "+req_end.substring(8,10)+":"+req_end.substring(10,12));
			
			// Characters 4–5 and 6–7 of each timestamp are joined with "-", and 8–9 and 10–11 with
			// ":". Each timestamp must be at least 12 characters, or substring throws.
			value.put("title", posname + " - " + teaname + "   " + reqclassify_name);
			value.put("content", timestr);
			
			value.put("id",obj.getInt("id"));
			value.put("prog_name_en", progName);
			lists.put(value);
		}
		
		return lists;
	}
	

	/**
	 *
	 *  教職員請假資訊
	 */
	private JSONArray Ileave_agent2(String progName,JSONArray data, JSONObject jobj) throws JSONException {
		JSONArray lists = new JSONArray();
		JSONObject signlog;

		JSONArray signlog_list = new JSONArray();
		// Only the first entry of "reqleave_infos" is read; a missing or empty array throws and
		// the module shows nothing.
		JSONObject reqleave_info = jobj.getJSONArray("reqleave_infos").getJSONObject(0);
		AppLog.log(className,"reqleave_info = "+reqleave_info);


		JSONArray depts = reqleave_info.getJSONArray("depts");
		for(int i = 0; i < depts.length(); i++){
			JSONObject value = new JSONObject();
			JSONObject item = depts.getJSONObject(i);
			// Departments with a null or zero count get no row; the others show "name:count"
			// marked with type "today".
			if(item.isNull("count")) continue;
			if(item.getInt("count") == 0) continue;

			int teacher_count = item.getInt("count");
			String dept_id = item.getString("dept_id");
			DeptStore deptDao = DeptStore.getInstance(context);
			String dept_name = deptDao.getDeptName(dept_id);

			value.put("title", dept_name+":"+teacher_count);
			value.put("content", "");
			value.put("type", "today");                           //區別項目類型
			value.put("prog_name_en", progName);
			lists.put(value);
		}


		// Without "signlog_list" the loop below runs zero times, and the record row still appears
		// with a count of 0.
		if(jobj.has("signlog_list")) {
			signlog_list = jobj.getJSONArray("signlog_list");
		}

		int is_normal_error_count = 0;
		//計算簽到紀錄異常筆數
		for(int j = 0; j < signlog_list.length(); j++){
			signlog = signlog_list.getJSONObject(j);

			String is_normal_str = "";
			if(signlog.has("is_normal_str")){
				is_normal_str = signlog.getString("is_normal_str");
			}

			// A log with no "is_normal_str" keeps the empty string and so counts as abnormal.
			// Example: three logs, one "正常", one with no field and one with another text give a
			// count of 2.
			if(!is_normal_str.equals("正常")) is_normal_error_count++;
		}

		// This "record" row is always appended last, after the department rows.
		JSONObject value = new JSONObject();
		value.put("title", context.getString(R.string.leave_agent_signlog_error)+is_normal_error_count);
		value.put("content", "");
		value.put("type", "record");                           //區別項目類型
		value.put("prog_name_en", progName);
		lists.put(value);

		return lists;
	}

	/**
	 *
	 *  每日工作事項
	 */
	private JSONArray IDailyMgt(String progName,JSONArray data) throws JSONException {
		JSONArray lists = new JSONArray();
		List<JSONObject> array = new ArrayList<JSONObject>();

		//先處理時間排序
		for(int i = 0; i < data.length(); i++) {
			array.add(data.getJSONObject(i));
		}
		// Orders by "stime", then by "etime" for equal starts, both as strings. Fixed-width values
		// like "0930" therefore sort by clock time. If a key is missing, the exception is printed
		// and whatever ret holds is returned.
		Collections.sort(array, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				int ret = 0;
				try {
					ret = a.getString("stime").compareTo(b.getString("stime"));
					if (ret == 0) {
						ret = a.getString("etime").compareTo(b.getString("etime"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return ret;
			}
		});

		JSONArray sort_data = new JSONArray(array);

		//設定發佈單位顏色
		HashMap<String, String> color = new HashMap<String, String>();
		for (int i = 0; i < sort_data.length(); i++) {
			JSONObject obj = sort_data.getJSONObject(i);
			String deptid = obj.getString("dept_id");
			DeptStore deptDao = DeptStore.getInstance(context);
			String deptname = deptDao.getDeptName(deptid);
			obj.put("dept_name", deptname);
			if(deptid.equals("edu")){
				obj.put("dept_name", "局端公告");
			}

			if(!color.containsKey(deptid)) {
				int color_num = color.size();

				String colors[] = appState.getTagColors();
				if(color.size() >= colors.length) {
					color_num = color.size() % colors.length;
				}
				color.put(deptid, colors[color_num]);
			}
		}

		for(int i = 0; i < sort_data.length(); i++) {
			JSONObject value = new JSONObject();
			JSONObject obj = sort_data.getJSONObject(i);

			String stime = obj.getString("stime");
			String etime = obj.getString("etime");
			String locate = "";
			if(!obj.isNull("preclassname") && !obj.getString("preclassname").equals("")) {
				locate = context.getString(R.string.homepage_at);
				locate += obj.getString("preclassname");
			}

			String content = "";
			// The time line is built only when both times are exactly four digits. Example: "0930"
			// and "1010" give "今日 09:30 至 10:10", followed by the location text if "preclassname"
			// is non-empty; otherwise content stays "".
			if(stime.matches("[0-9]{4}") && etime.matches("[0-9]{4}")) {
				content += "今日 ";
				content += stime.substring(0, 2) + ":" + stime.substring(2, 4) + " 至 ";
				content += etime.substring(0, 2) + ":" + etime.substring(2, 4) + locate;
			}

			// Line breaks are stripped so the title fits on one row.
			String title = obj.getString("title").replace("\n", "");
			value.put("title", title);
			value.put("content", content);
			value.put("prog_name_en", progName);
			value.put("id", obj.getInt("id"));

			String scheduledate = "";
			if(obj.has("scheduledate")){
				scheduledate = obj.getString("scheduledate");
			}
			value.put("scheduledate", scheduledate);
			lists.put(value);
		}
		return lists;
	}

	/**
	 *
	 *  課表
	 */
	private JSONArray ILsnMgt(String progName,JSONArray data) throws JSONException {

		JSONArray lists = new JSONArray();
		JSONArray format = new JSONArray();
		HashMap<String, JSONObject> lists_map = new HashMap<String, JSONObject>();
		String content = "";

		for(int i = 0; i < data.length(); i++) {
			JSONObject item = data.getJSONObject(i);
			// A null "chklib" is treated as "10". For "20", clscode and actname are copied into
			// subno and subname, so the code below can read every lesson the same way.
			String chklib = item.isNull("chklib") ? "10":item.getString("chklib");
			if(chklib.equals("20")){
				item.put("subno",item.opt("clscode"));
				item.put("subname",item.opt("actname"));
			}

			JSONArray tealist = (item.has("tealist"))?item.getJSONArray("tealist"):new JSONArray();
			for(int j = 0; j < tealist.length(); j++){
				// Each teacher gets a full copy of the lesson made from its JSON text, so one
				// lesson with two teachers yields two entries. Teachers whose tealib is "out" are
				// dropped, and a lesson with no "tealist" yields none.
				JSONObject obj = new JSONObject(item.toString());
				JSONObject tea = tealist.getJSONObject(j);
				String teaname = (tea.isNull("teaname"))?"":tea.getString("teaname");
				int teaid = (tea.isNull("teaid"))?0:tea.getInt("teaid");
				boolean tag = (tea.isNull("tag"))?false:tea.getBoolean("tag");
				String tealib = tea.optString("tealib");

				if(!"out".equals(tealib)){
					obj.put("teaid", teaid);
					obj.put("teaname",teaname);
					obj.put("tag", tag);
					format.put(obj);
				}
			}
		}

		String now = DateTools.currentTimestamp(12);
		// Characters 8–11 of the 12-character timestamp become an int. For "0920" hr is 920, which
		// is compared directly with stime and etime parsed the same way.
		int hr = Integer.parseInt(now.substring(8, 12));

		for(int i = 0; i < format.length(); i++) {
			JSONObject value = new JSONObject();
			JSONObject obj = format.getJSONObject(i);

			String chklib = obj.optString("chklib");
			String subname = obj.optString("subname");
			String clsname = obj.optString("clsname");
			String room_desc = obj.optString("room_desc");
			String stime = obj.isNull("stime") ? "0":obj.getString("stime");
			String etime = obj.isNull("etime") ? "0":obj.getString("etime");
			String status = "2";

			int _stime = 0;
			int _etime = 0;
			try {
				// A time that isn't a number leaves 0, and a failed stime also skips parsing
				// etime. A 0 end time makes the lesson count as already over.
				_stime = Integer.parseInt(stime);
				_etime = Integer.parseInt(etime);
			} catch (Exception e) {}


			// Status "1" means hr falls within the lesson, "0" means it has ended, and "2" means
			// it has not started.
			if(_stime <= hr && hr <= _etime) {
				status = "1";
			} else if (_etime < hr) {
				status = "0";
			}

			content  = DateTools.formatTime(stime)+"-"+DateTools.formatTime(etime);
			content += " "+clsname+" "+room_desc;
			// For chklib "20" the class name is left out, and only the time range and room are
			// shown.
			if(chklib.equals("20")){
				content  = DateTools.formatTime(stime)+"-"+DateTools.formatTime(etime);
				content += " "+room_desc;
			}

			value.put("status", status);
			value.put("title", subname);
			value.put("content", content);
			value.put("lesson", obj.optString("lesson"));
			value.put("clsno", obj.optString("clsno"));
			value.put("prog_name_en", progName);
			value.put("chklib", chklib);
			value.put("subno", obj.optString("subno"));
			value.put("data", obj);

			// Once an upcoming ("2") lesson is stored, all later entries are ignored. Until then,
			// later "0" and "1" entries replace earlier ones. Example at hr 920 with lessons
			// 810–855, 905–950 and 1000–1045 in that order: the map keeps one of each status, and
			// anything after 1000–1045 is skipped.
			if(!lists_map.containsKey("2")) {
				lists_map.put(status, value);
			}
		}

		// Rows are added in the order ended, current, next, so the list has at most three rows.
		// School-role ("sch") users also get a roll-call request for each row, tagged
		// "getAbsent0/1/2" so the reply can be matched to its row.
		if(lists_map.containsKey("0")) {
			JSONObject obj = lists_map.get("0");
			lists.put(obj);

			if(user.getRole().equals("sch")) {
				String chklib = obj.getString("chklib");
				String subno = obj.getString("subno");
				homeResource.sendAbsentCheck("getAbsent0", obj.getString("lesson"), obj.getString("clsno"), subno, chklib);
			}
		}

		if(lists_map.containsKey("1")) {
			JSONObject obj = lists_map.get("1");
			lists.put(obj);

			if(user.getRole().equals("sch")) {
				String chklib = obj.getString("chklib");
				String subno = obj.getString("subno");
				homeResource.sendAbsentCheck("getAbsent1", obj.getString("lesson"), obj.getString("clsno"), subno, chklib);
			}
		}

		if(lists_map.containsKey("2")) {
			JSONObject obj = lists_map.get("2");
			lists.put(obj);

			if(user.getRole().equals("sch")) {
				String chklib = obj.getString("chklib");
				String subno = obj.getString("subno");
				homeResource.sendAbsentCheck("getAbsent2", obj.getString("lesson"), obj.getString("clsno"), subno, chklib);
			}
		} else {
			// With no upcoming lesson a placeholder row is added. Its status is the number 2, not
			// the string, and it has an empty data object.
			JSONObject value = new JSONObject();
			value.put("status", 2);
			value.put("title", "");
			value.put("content", "本日已無下一節課程");
			value.put("prog_name_en", progName);
			value.put("data", new JSONObject());
			lists.put(value);
		}

		return lists;
	}

	/**
	 *
	 *  訊息公告
	 */
	private JSONArray ITeeQualaTro(String progName,JSONArray data, JSONObject jobj) throws JSONException {
		JSONArray lists = new JSONArray();
		String title = "";

		int role_unread_count = 0;
		// optInt gives 0 when the key is missing, which takes the branch that resets the badge and
		// clears notifications.
		role_unread_count = jobj.optInt("role_unread_count");

		for(int i = 0; i < data.length(); i++) {
			JSONObject value = new JSONObject();
			JSONObject obj = data.getJSONObject(i);


			//已讀（有讀取時間）就不要顯示
			if(obj.has("read_time")) {
				continue;
			}

			String rawdata = "",vle_owen = "";
			if(obj.has("vle_owen")) {
				vle_owen = obj.getString("vle_owen");
			}
			if(obj.has("rawdata")) {
				rawdata = obj.getString("rawdata");
			}

			// System messages take the "prog_name" of the module named in their rawdata JSON. They
			// fall back to "系統訊息" when rawdata is empty, has no known module, or the program has
			// no name.
			if(vle_owen.equals("sys_admin")){
				if (!rawdata.equals("")) {
					// Malformed rawdata throws here and, through parseList, drops the whole
					// message list.
					JSONObject json = new JSONObject(rawdata);
					String module = "";
					if(json.has("module")) {
						module = json.getString("module");
					}

					HashMap<String, JSONObject> program_info_map = SchoolApp.getInstance().getProgramMap();
					if(program_info_map.containsKey(module)){
						JSONObject helpJson = program_info_map.get(module);
						title = helpJson.optString("prog_name");
						if(title.equals("")) {
							title = "系統訊息";
						}
					} else {
						title = "系統訊息";
					}
				} else {
					title = "系統訊息";
				}
			} else {
				// Other messages are titled with the sender's name from the teacher cache, or ""
				// if the sender isn't found there.
				TeacherCache   teaCache = TeacherCache.getInstance(context);
				PersonRecord        person  = teaCache.findTeacher(vle_owen);
				if(null != person) {
					title = person.getName();
				} else {
					title = "";
				}
			}

			value.put("title", title);
			// "sms_title" and "id" are required; a message without them throws and empties the
			// list.
			value.put("content", obj.getString("sms_title"));
			value.put("prog_name_en", progName);
			value.put("id", obj.getInt("id"));

			lists.put(value);
		}

		//設定icon未讀數目
		if(role_unread_count > 0){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("badgenumber", role_unread_count);
			editor.apply();
		} else {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("badgenumber", 0);
			editor.apply();
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
		}
		
		return lists;
	}




	/**
	 *
	 *  儲存班級、處室、職稱、學年、學生、教師等基本資料
	 */
	void saveLists(JSONArray data, String moduleid) throws JSONException {
    	// Only the first element is read. Each list present replaces its store's content by
    	// clearing and then loading; stores whose key is absent keep their old data. moduleid goes
    	// only to the department and teacher loads.
    	if(data!=null && data.length() > 0) {
            JSONObject items = data.getJSONObject(0);

            if(items.has("class_list")) {
                JSONArray class_list = items.getJSONArray("class_list");
                CourseCache.getInstance(context).clear();
                CourseCache.getInstance(context).load(class_list);
            }
            if(items.has("dept_list")) {
                JSONArray dept_list = items.getJSONArray("dept_list");
                DeptStore.getInstance(context).clear();
                DeptStore.getInstance(context).load(dept_list, moduleid);
            }
            if(items.has("pos_list")) {
                JSONArray pos_list = items.getJSONArray("pos_list");
                PositionStore.getInstance(context).clear();
                PositionStore.getInstance(context).load(pos_list);
            }
            if(items.has("seyear_list")) {
                JSONArray seyear_list = items.getJSONArray("seyear_list");
                SemesterCache.getInstance(context).clear();
                SemesterCache.getInstance(context).load(seyear_list);
            }
            if(items.has("stu_list")) {
                JSONArray stu_list = items.getJSONArray("stu_list");
                StudentStore.getInstance(context).clear();
                StudentStore.getInstance(context).loadStudents(stu_list);
            }
            
            if(items.has("tea_list")) {
                JSONArray tea_list = items.getJSONArray("tea_list");
                TeacherCache.getInstance(context).clear();
                TeacherCache.getInstance(context).loadTeachers(tea_list, moduleid);
            }
        }
    }
}
