package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many paths here are reached twice: once with a caller token and once with a fixed label, such as
 * selectReqleave and getReqleave.
 */
public class LeaveAgentApi extends ApiRequester {
    public LeaveAgentApi(ApiCallback callback) {
        super(callback);
    }

    public void selectReqleaveTool(String token ,String uuid,JSONObject jsonObject,String api){
        // This path and reqreason's start with a slash, while selectReqleaveToolList reaches the
        // same table without one.
        postJsonWithToken(token,uuid,"/web-leave_agent/service/oauth_data/reqleave_tool/select",jsonObject,api);
    }

    public void selectReqleave(String token,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-leave_agent/service/oauth_data/reqleave/select",jsonObject,api);
    }
    public void getReqleave(String uuid , JSONObject jsonObject,String api){
        postJsonWithToken("getReqleave", uuid, "web-leave_agent/service/oauth_data/reqleave/select", jsonObject, api);
    }
    /**
     * Writes method and angular into the caller's own jsonObject before posting, so the caller
     * sees those keys afterwards and any earlier values under them are replaced.
     */
    public void getReqleaveDownload(String uuid,JSONObject jsonObject,String api){
        try {
            jsonObject.put("method","download");
            jsonObject.put("angular","1");
            postJsonWithToken("getReqleaveDownload",uuid,"web-leave_agent/service/oauth_data/reqleave/select",jsonObject,api);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void selectReqleaveToolList(String token,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-leave_agent/service/oauth_data/reqleave_tool/select",jsonObject,api);
    }


    public void reqleaveStatistic(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("reqleave_statistic", uuid, "web-leave_agent/service/oauth_data/reqleave_statistic/select", jsonObject, api);
    }


    public void selectReqout( String token,String uuid, JSONObject jsonObject, String api){
        postJsonWithToken(token,uuid,"web-leave_agent/service/oauth_data/reqout/select",jsonObject,api);
    }
    public void selectReqovertimeApproveList( String token,String uuid, JSONObject jsonObject, String api){
        postJsonWithToken(token,uuid,"web-leave_agent/service/oauth_data/reqovertime_approve_list/select",jsonObject,api);
    }
    /**
     * Reads the same reqovertime_approve_list path as selectReqovertimeApproveList, under the
     * fixed label "getReqovertime".
     */
    public void getReqovertime( String uuid, JSONObject jsonObject, String api){
        postJsonWithToken("getReqovertime",uuid,"web-leave_agent/service/oauth_data/reqovertime_approve_list/select",jsonObject,api);
    }
    public void selectReqovertimeGroup( String token,String uuid, JSONObject jsonObject, String api){
        postJsonWithToken(token,uuid,"web-leave_agent/service/oauth_data/reqovertimegroup/select",jsonObject,api);
    }
    public void selectReqreason(String token,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"/web-leave_agent/service/oauth_data/reqreason/select",jsonObject,api);
    }
    public void selectSignlog( String token,String uuid, JSONObject jsonObject, String api){
        postJsonWithToken(token,uuid,"web-leave_agent/service/oauth_data/signlog/select",jsonObject,api);
    }
    public void getSignlogStat( String uuid, JSONObject jsonObject, String api){
        postJsonWithToken("getSignlog",uuid,"web-leave_agent/service/oauth_data/signlog_st/select",jsonObject,api);
    }
    public void selectTeaStatue(String token ,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-leave_agent/service/oauth_data/tea_statue/select",jsonObject,api);
    }
    public void teaStatue(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("tea_statue", uuid, "web-leave_agent/service/oauth_data/tea_statue/select", jsonObject, api);
    }

    public void selectText(String token ,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-leave_agent/service/oauth_data/text/select",jsonObject,api);
    }

    public void selectReqstatue(String token ,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-leave_agent/service/oauth_data/reqstatue/select",jsonObject,api);
    }



    public void insertReqleave(String token ,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-leave_agent/service/oauth_data/reqleave/insert",jsonObject,api);
    }
    public void requestLeave( String uuid, JSONObject jsonObject, String api){
        postJsonWithToken("reqleave",uuid,"web-leave_agent/service/oauth_data/reqleave/insert",jsonObject,api);
    }

    public void selectSublsn( String token,String uuid, JSONObject jsonObject, String api){
        postJsonWithToken(token,uuid,"web-leave_agent/service/oauth_data/sublsn/select",jsonObject,api);
    }

    /**
     * Uses the sublsn/select path like selectSublsn; only the label "reqswitchsub" differs.
     */
    public void reqSwitchSub( String uuid, JSONObject jsonObject, String api){
        postJsonWithToken("reqswitchsub",uuid,"web-leave_agent/service/oauth_data/sublsn/select",jsonObject,api);
    }
    /**
     * The label is "reruireAlt", spelled as written; the same check_is_alle_ip_address path also
     * serves checkMemoRequire, getIP and getPunchCard.
     */
    public void requireAlt( String uuid, JSONObject jsonObject, String api){
        postJsonWithToken("reruireAlt",uuid,"web-leave_agent/service/oauth_data/check_is_alle_ip_address/select",jsonObject,api);
    }

    public void updateApproveResultGroup( String token,String uuid, JSONObject jsonObject, String api){
        postJsonWithToken(token ,uuid,"web-leave_agent/service/oauth_data/approveresultreqovertimegroup/update",jsonObject,api);
    }

    public void updateApproveResultGroup2( String token,String uuid, JSONObject jsonObject, String api){
        postJsonWithToken(token ,uuid,"web-leave_agent/service/oauth_data/approveresultreqovertimegroup2/update",jsonObject,api);
    }

    public void updateSignlog( String token,String uuid, JSONObject jsonObject, String api){
        postJsonWithToken(token ,uuid,"web-leave_agent/service/oauth_data/signlog/update",jsonObject,api);
    }
    public void updateReqovertimeGroup(String token ,String uuid, JSONObject jsonObject, String api){
        postJsonWithToken(token ,uuid,"web-leave_agent/service/oauth_data/reqovertimegroup/update",jsonObject,api);
    }

    public void updateApproveResult(String token ,String uuid, JSONObject jsonObject, String api){
        postJsonWithToken(token ,uuid,"web-leave_agent/service/oauth_data/approve_result/update",jsonObject,api);
    }
    public void approveResult( String uuid, JSONObject jsonObject, String api){
        postJsonWithToken("approve_result",uuid,"web-leave_agent/service/oauth_data/approve_result/update",jsonObject,api);
    }

    /**
     * Posts to approve_result/update, while rejectComp posts to reqovertime/update; both
     * send the label "updateComp".
     */
    public void  approveComp( String uuid, JSONObject jsonObject, String api){
        postJsonWithToken("updateComp",uuid,"web-leave_agent/service/oauth_data/approve_result/update",jsonObject,api);
    }

    public void  rejectComp( String uuid, JSONObject jsonObject, String api){
        postJsonWithToken("updateComp",uuid,"web-leave_agent/service/oauth_data/reqovertime/update",jsonObject,api);
    }
    public void updateReqleave( String token ,String uuid, JSONObject jsonObject, String api){
        postJsonWithToken(token ,uuid,"web-leave_agent/service/oauth_data/reqleave/update",jsonObject,api);
    }
    public void updateReqleaveRecord( String uuid, JSONObject jsonObject, String api){
        postJsonWithToken("reqleave",uuid,"web-leave_agent/service/oauth_data/reqleave/update",jsonObject,api);
    }
    public void checkMemoRequire( String uuid, JSONObject jsonObject, String api){
        postJsonWithToken("check_memo_require",uuid,"web-leave_agent/service/oauth_data/check_is_alle_ip_address/select",jsonObject,api);
    }
    public void selectReqCycleDate(String uuid,JSONObject jsonObject,String api){
        postJsonWithToken("req_cycle_date",uuid,"web-leave_agent/service/oauth_data/req_cycle_date/select",jsonObject,api);
    }

    /**
     * Delete uses a fixed label, so callers cannot pass their own token for it.
     */
    public void deleteReqleave(String uuid, JSONObject jsonObject, String api){
        postJsonWithToken("deleteReqleave",uuid,"web-leave_agent/service/oauth_data/reqleave/delete",jsonObject,api);
    }
    public void getApproveCount(String uuid, JSONObject jsonObject, String api){
        postJsonWithToken("getApproveCount",uuid,"web-leave_agent/service/oauth_data/approve_count_unsigned/select",jsonObject,api);
    }
    public void selectApproveList(String uuid, JSONObject jsonObject, String api){
        postJsonWithToken("approve_list",uuid,"web-leave_agent/service/oauth_data/approve_list/select",jsonObject,api);
    }
    public void selectCpsleaveData(String token,String uuid,JSONObject jsonObject,String api){
        postJsonWithToken(token,uuid,"web-leave_agent/service/oauth_data/cpsleave_data/select",jsonObject,api);
    }
    public void cpsleaveData(String uuid, JSONObject jsonObject, String api){
        postJsonWithToken("cpsleave_data",uuid,"web-leave_agent/service/oauth_data/cpsleave_data/select",jsonObject,api);
    }
    public void getDashboard(String uuid, JSONObject jsonObject, String api){
        postJsonWithToken("getDashboard",uuid,"web-leave_agent/service/oauth_data/dashboard/select",jsonObject,api);
    }
    public void getIP( String uuid, JSONObject jsonObject, String api){
        postJsonWithToken("getIP",uuid,"web-leave_agent/service/oauth_data/check_is_alle_ip_address/select",jsonObject,api);
    }
    /**
     * Shares the dashboard/select path with getDashboard under its own label.
     */
    public void getLeaveAgent(String uuid, JSONObject jsonObject, String api){
        postJsonWithToken("getLeaveAgent", uuid, "web-leave_agent/service/oauth_data/dashboard/select", jsonObject, api);
    }
    public void selectReqleaveList( String uuid, JSONObject jsonObject, String api){
        postJsonWithToken("reqleave_list",uuid,"web-leave_agent/service/oauth_data/reqleave_list/select",jsonObject,api);
    }
    /**
     * The token comes last here, after api, unlike selectReqleaveList and the other token methods.
     */
    public void selectReqleaveListFor( String uuid, JSONObject jsonObject, String api,String token){
        postJsonWithToken(token,uuid,"web-leave_agent/service/oauth_data/reqleave_list/select",jsonObject,api);
    }
    public void getPunchCard( String uuid, JSONObject jsonObject, String api){
        postJsonWithToken("getPunchCard",uuid,"web-leave_agent/service/oauth_data/check_is_alle_ip_address/select",jsonObject,api);
    }
    public void getPunchSignLog(String uuid, JSONObject jsonObject, String api) {
        postJsonWithToken("getPunchSignLog", uuid, "web-leave_agent/service/oauth_data/signlog/select", jsonObject, api);
    }
    public void selectReqclassify(String token ,String uuid, JSONObject jsonObject, String api){
        postJsonWithToken(token,uuid,"web-leave_agent/service/oauth_data/reqclassify/select",jsonObject,api);
    }
    public void reqclassify( String uuid, JSONObject jsonObject, String api){
        postJsonWithToken("reqclassify",uuid,"web-leave_agent/service/oauth_data/reqclassify/select",jsonObject,api);
    }
}
