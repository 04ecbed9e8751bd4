/*
 * Builds the request parameters for each home page module and sends them through the API classes,
 * using the current account, the target URL base and the access token. Every request reports to
 * the Context passed in, which must implement ApiCallback, and nothing is returned to the caller.
 * Each method catches its own exceptions and prints them, so a failure means no request goes out
 * and nothing else happens.
 */
package tw.com.gartavan.app.scss12.schapp.homepage;

import android.content.Context;

import app.api.LeaveAgentApi;
import app.api.ScoreMgtApi;
import app.api.AppMessageApi;
import app.api.ScheduleApi;

import app.data.ModuleAuthStore;
import app.data.StudentStore;
import app.data.AccountRepository;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.SchoolApp;
import app.core.AppLog;

import app.model.StudentInfo;
import app.model.AccountData;

import app.util.DateTools;
import app.callback.ApiCallback;

/**
 * 首頁 API
 */
public class HomePageResource {

    private final Context  context;
    private final SchoolApp app;
    private final ApiCallback  callback;
    private       String   dashboard_auth="";
	private AccountData user;
    
    public HomePageResource(Context ctx) {
    	this.context = ctx;
    	
        app = SchoolApp.getInstance();
        // The cast throws at construction if the Context does not implement ApiCallback.
        callback = (ApiCallback)ctx;
        loadUser();
        // 取得模組認證碼
        try {
        	ModuleAuthStore authStore = ModuleAuthStore.getInstance(ctx);
        	dashboard_auth = authStore.getAuth("dailymgt");
        	AppLog.log("HomePageResource","dailymgt_auth="+dashboard_auth);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * The account is read once at construction, and every request uses that same object.
     */
    private void loadUser() {
    	AccountRepository accountRepository = AccountRepository.getInstance(context);
    	user = accountRepository.getAccount();
    }

    /**
     * 取每日工作事項-待辦事項
     */
    void requestDailyMgt() {
        JSONObject params = new JSONObject();
        String now  = DateTools.currentTimestamp(8);
        JSONArray  dateArray = new JSONArray();
		// The same eight-character stamp is sent twice, so the range starts and ends on the
		// current day.
		dateArray.put(now);
		dateArray.put(now);
        try {
            params.put("date", dateArray);
        } catch(JSONException e) {
            e.printStackTrace();
        }

		new ScheduleApi(callback).getScadat(user.getIp(),params,app.getAccessToken());
    }

    /**
     * 取今日未完成簽核
     */
    void requestAttendance(boolean is_angular) {
        JSONObject params = new JSONObject();
        try {
	        // A non-numeric user id throws here, and the catch below means no request is sent.
	        params.put("teaid",  Integer.parseInt(user.getUserid()));
	        params.put("posid",  user.getPosid());
	        params.put("status", "0");
            // When requested, "angular" is set to "1"; otherwise the key is left out.
            if(is_angular){
                params.put("angular", "1");
            }

	        new LeaveAgentApi(callback).selectApproveList(app.getTargetUrlBase(), params, app.getAccessToken());
		} catch(Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * 請假、簽到資訊
     */
    void requestLeaveInfo(boolean is_angular) {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "leaveinfo");
            params.put("sdate", DateTools.currentTimestamp(8));
            if(is_angular){
                params.put("angular", "1");
            }

            new LeaveAgentApi(callback).getDashboard(app.getTargetUrlBase(), params, app.getAccessToken());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取課表資料
     */
    void requestLessonLog() {
        JSONObject params  = new JSONObject();
        String     now     =DateTools.currentTimestamp(8);
        try {
            params.put("schno",      user.getSchno());
            params.put("role",       user.getRole());
            params.put("seyear",     user.getSeyear());
            params.put("sesem",      user.getSesem());
            params.put("start_date", now);
            params.put("end_date",   now);
            
            // School-role users are looked up by their own identity and teacher id, and everyone
            // else by class. Parents are sent as role "std" with their child's idno. A student not
            // found in the local store gets no idno parameter, and the request is still sent.
            if(user.getRole().equals("sch")) {
                params.put("idno",  user.getIdentity());
                params.put("teaid", Integer.parseInt(user.getUserid()));
            } else {
                params.put("clsno", user.getClsno());

                if(user.getRole().equals("par")) {
                    params.put("role", "std");
                    
                    // 為了取得學生身分證號
                    StudentStore stuStore = StudentStore.getInstance(context);
                    StudentInfo student = stuStore.findByIdText(user.getParStdid());
                    
                    if(student!=null){
                        params.put("idno", student.getIdno());
                    }
                } 
                else if(user.getRole().equals("std")) {
                	// 為了取得學生身分證號
                	StudentStore stuStore = StudentStore.getInstance(context);
                	StudentInfo student = stuStore.findByIdText(user.getUserid());
                	if(student!=null){
                		params.put("idno", student.getIdno());
                	}
                }
            }

            new ScoreMgtApi(callback).newLsnadm(app.getTargetUrlBase(), params, app.getAccessToken());
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     *   取得訊息
     *
     */
    protected void requestMessages() {
        // Asks for the first page of ten unread messages for this user's identity and role.
        JSONObject args=new JSONObject();
        try {
            args.put("appid",     app.getAppId());
            args.put("edate",     "");
            args.put("recipient", user.getIdentity());
            args.put("get_page",  1);
            args.put("page_size", 10);
            args.put("is_read",   "0");
            args.put("revrole",   user.getRole());


            //家長可看兒童訊息，所以以學童識別碼為主
            if(user.getRole().equals("par")){
                // For parents, the child's student id is also sent, so messages addressed to the
                // child are included.
                args.put("revstdid",user.getParStdid());
            }


            new AppMessageApi(callback).getAppMessage(app.getTargetUrlBase(), args, app.getAccessToken());
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 點名未登錄
     */
    public void sendAbsentCheck(String callerTag, String lesson, String clsno, String subno, String chklib) {
    	JSONObject params = new JSONObject();
    	try {
	    	params.put("schno",     user.getSchno());
	        params.put("lsndate",   DateTools.currentTimestamp(8));
	        params.put("lesson",    lesson);
	        params.put("clsno",     clsno);
	        params.put("subno",     subno);
	        params.put("chklib",   chklib);
	
	        // callerTag is passed through to the reply. This lets the callback tell apart
	        // ILsnMgt's "getAbsent0/1/2" checks for the ended, current and next lessons.
	        new ScoreMgtApi(callback).getRollcallList(app.getTargetUrlBase(), params, app.getAccessToken(), callerTag);
		} catch(Exception e) {
			e.printStackTrace();
		}
    }	

}
