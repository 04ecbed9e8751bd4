/*
 * Maps leave, outing, overtime, sign-log, approval and dashboard requests of the leave_agent
 * service onto the inherited postJsonWithToken, one fixed path per method. getReqleaveDownload is
 * the only method that edits the body before sending, adding two keys to the caller's object.
 * Several paths are shared by methods with unrelated names. check_is_alle_ip_address/select is
 * reached by requireAlt, checkMemoRequire, getIP and getPunchCard, and dashboard/select by
 * getDashboard and getLeaveAgent, each with its own label. No state is held here, so the methods
 * can be called in any order.
 */
package app.api;

import app.callback.ApiCallback;
import app.callback.ApiRequester;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many paths here are reached twice: once with a caller's api name and once with a fixed label, as
 * selectReqleave and getReqleave.
 */
public class LeaveAgentApi extends ApiRequester {
    public LeaveAgentApi(ApiCallback callback) {
        // The callback is handed to ApiRequester unchanged; this class adds no fields.
        super(callback);
    }

    /**
     * This path and the reqreason path begin with '/'. selectReqleaveToolList posts to the same
     * reqleave_tool/select without the slash, and the two methods differ only in that string.
     */
    public void selectReqleaveTool(String apiName ,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"/web-leave_agent/service/oauth_data/reqleave_tool/select",jsonObject,accessToken);
    }

    public void selectReqleave(String apiName,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-leave_agent/service/oauth_data/reqleave/select",jsonObject,accessToken);
    }
    public void getReqleave(String baseUrl , JSONObject jsonObject,String accessToken){
        postJsonWithToken("getReqleave", baseUrl, "web-leave_agent/service/oauth_data/reqleave/select", jsonObject, accessToken);
    }
    /**
     * Writes method=download and angular=1 into the caller's own JSONObject before posting,
     * replacing any values already under those keys. The caller therefore sees both keys
     * afterwards, and a reused object carries them into later requests. Example: a body
     * {"year":"1"} leaves as {"year":"1","method":"download","angular":"1"}.
     */
    public void getReqleaveDownload(String baseUrl,JSONObject jsonObject,String accessToken){
        // A null jsonObject raises NullPointerException at the first put, and the catch below does
        // not handle it.
        try {
            jsonObject.put("method","download");
            jsonObject.put("angular","1");
            postJsonWithToken("getReqleaveDownload",baseUrl,"web-leave_agent/service/oauth_data/reqleave/select",jsonObject,accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void selectReqleaveToolList(String apiName,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-leave_agent/service/oauth_data/reqleave_tool/select",jsonObject,accessToken);
    }


    /**
     * reqleave_statistic/select is reached only through this wrapper, with the fixed label
     * "reqleave_statistic".
     */
    public void reqleaveStatistic(String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken("reqleave_statistic", baseUrl, "web-leave_agent/service/oauth_data/reqleave_statistic/select", jsonObject, accessToken);
    }


    /**
     * reqout/select has only this wrapper, which takes the label from the caller.
     */
    public void selectReqout( String apiName,String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-leave_agent/service/oauth_data/reqout/select",jsonObject,accessToken);
    }
    /**
     * getReqovertime posts to this same reqovertime_approve_list/select path under the fixed label
     * "getReqovertime".
     */
    public void selectReqovertimeApproveList( String apiName,String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-leave_agent/service/oauth_data/reqovertime_approve_list/select",jsonObject,accessToken);
    }
    public void getReqovertime( String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken("getReqovertime",baseUrl,"web-leave_agent/service/oauth_data/reqovertime_approve_list/select",jsonObject,accessToken);
    }
    /**
     * reqovertimegroup has a select here and an update in updateReqovertimeGroup, and both take
     * the label from the caller.
     */
    public void selectReqovertimeGroup( String apiName,String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-leave_agent/service/oauth_data/reqovertimegroup/select",jsonObject,accessToken);
    }
    public void selectReqreason(String apiName,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"/web-leave_agent/service/oauth_data/reqreason/select",jsonObject,accessToken);
    }
    /**
     * selectSignlog and getPunchSignLog share signlog/select. getSignlogStat instead uses
     * signlog_st/select, yet it sends the label "getSignlog".
     */
    public void selectSignlog( String apiName,String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-leave_agent/service/oauth_data/signlog/select",jsonObject,accessToken);
    }
    public void getSignlogStat( String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken("getSignlog",baseUrl,"web-leave_agent/service/oauth_data/signlog_st/select",jsonObject,accessToken);
    }
    public void selectTeaStatue(String apiName ,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-leave_agent/service/oauth_data/tea_statue/select",jsonObject,accessToken);
    }
    /**
     * Fixed-label counterpart of selectTeaStatue on the same tea_statue/select path.
     */
    public void teaStatue(String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken("tea_statue", baseUrl, "web-leave_agent/service/oauth_data/tea_statue/select", jsonObject, accessToken);
    }

    public void selectText(String apiName ,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-leave_agent/service/oauth_data/text/select",jsonObject,accessToken);
    }

    public void selectReqstatue(String apiName ,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-leave_agent/service/oauth_data/reqstatue/select",jsonObject,accessToken);
    }



    /**
     * insertReqleave and requestLeave share reqleave/insert. requestLeave always sends "reqleave",
     * and updateReqleaveRecord sends the same label for reqleave/update, so the label alone does
     * not tell the insert from the update.
     */
    public void insertReqleave(String apiName ,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-leave_agent/service/oauth_data/reqleave/insert",jsonObject,accessToken);
    }
    public void requestLeave( String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken("reqleave",baseUrl,"web-leave_agent/service/oauth_data/reqleave/insert",jsonObject,accessToken);
    }

    public void selectSublsn( String apiName,String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-leave_agent/service/oauth_data/sublsn/select",jsonObject,accessToken);
    }

    /**
     * Despite its name, this posts to sublsn/select, the same read path as selectSublsn, under the
     * label "reqswitchsub".
     */
    public void reqSwitchSub( String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken("reqswitchsub",baseUrl,"web-leave_agent/service/oauth_data/sublsn/select",jsonObject,accessToken);
    }
    /**
     * requireAlt, checkMemoRequire, getIP and getPunchCard all post to
     * check_is_alle_ip_address/select and differ only in label. The label string here is passed
     * exactly as written.
     */
    public void requireAlt( String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken("reruireAlt",baseUrl,"web-leave_agent/service/oauth_data/check_is_alle_ip_address/select",jsonObject,accessToken);
    }

    /**
     * approveresultreqovertimegroup and approveresultreqovertimegroup2 are separate update paths.
     * updateApproveResultGroup2 differs from this method only in that trailing 2.
     */
    public void updateApproveResultGroup( String apiName,String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken(apiName ,baseUrl,"web-leave_agent/service/oauth_data/approveresultreqovertimegroup/update",jsonObject,accessToken);
    }

    public void updateApproveResultGroup2( String apiName,String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken(apiName ,baseUrl,"web-leave_agent/service/oauth_data/approveresultreqovertimegroup2/update",jsonObject,accessToken);
    }

    public void updateSignlog( String apiName,String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken(apiName ,baseUrl,"web-leave_agent/service/oauth_data/signlog/update",jsonObject,accessToken);
    }
    public void updateReqovertimeGroup(String apiName ,String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken(apiName ,baseUrl,"web-leave_agent/service/oauth_data/reqovertimegroup/update",jsonObject,accessToken);
    }

    /**
     * updateApproveResult and approveResult share approve_result/update. The first uses the
     * caller's label and the second uses "approve_result", and approveComp posts to the same path
     * a third time.
     */
    public void updateApproveResult(String apiName ,String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken(apiName ,baseUrl,"web-leave_agent/service/oauth_data/approve_result/update",jsonObject,accessToken);
    }
    public void approveResult( String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken("approve_result",baseUrl,"web-leave_agent/service/oauth_data/approve_result/update",jsonObject,accessToken);
    }

    /**
     * Posts to approve_result/update, while rejectComp posts to reqovertime/update; both
     * send the label "updateComp".
     */
    public void  approveComp( String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken("updateComp",baseUrl,"web-leave_agent/service/oauth_data/approve_result/update",jsonObject,accessToken);
    }

    /**
     * reqovertime/update is reached only through this method.
     */
    public void  rejectComp( String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken("updateComp",baseUrl,"web-leave_agent/service/oauth_data/reqovertime/update",jsonObject,accessToken);
    }
    /**
     * updateReqleaveRecord posts to this same reqleave/update path with the fixed label
     * "reqleave".
     */
    public void updateReqleave( String apiName ,String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken(apiName ,baseUrl,"web-leave_agent/service/oauth_data/reqleave/update",jsonObject,accessToken);
    }
    public void updateReqleaveRecord( String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken("reqleave",baseUrl,"web-leave_agent/service/oauth_data/reqleave/update",jsonObject,accessToken);
    }
    public void checkMemoRequire( String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken("check_memo_require",baseUrl,"web-leave_agent/service/oauth_data/check_is_alle_ip_address/select",jsonObject,accessToken);
    }
    /**
     * req_cycle_date/select is reached only through this fixed-label wrapper; no variant takes the
     * caller's api name.
     */
    public void selectReqCycleDate(String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken("req_cycle_date",baseUrl,"web-leave_agent/service/oauth_data/req_cycle_date/select",jsonObject,accessToken);
    }

    /**
     * Delete uses a fixed label, so callers cannot pass their own api name for it.
     */
    public void deleteReqleave(String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken("deleteReqleave",baseUrl,"web-leave_agent/service/oauth_data/reqleave/delete",jsonObject,accessToken);
    }
    /**
     * approve_count_unsigned/select, approve_list/select and reqleave_list/select each have a
     * fixed-label wrapper here. reqleave_list also has selectReqleaveListFor, which takes the
     * label from the caller.
     */
    public void getApproveCount(String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken("getApproveCount",baseUrl,"web-leave_agent/service/oauth_data/approve_count_unsigned/select",jsonObject,accessToken);
    }
    public void selectApproveList(String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken("approve_list",baseUrl,"web-leave_agent/service/oauth_data/approve_list/select",jsonObject,accessToken);
    }
    public void selectCpsleaveData(String apiName,String baseUrl,JSONObject jsonObject,String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-leave_agent/service/oauth_data/cpsleave_data/select",jsonObject,accessToken);
    }
    public void cpsleaveData(String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken("cpsleave_data",baseUrl,"web-leave_agent/service/oauth_data/cpsleave_data/select",jsonObject,accessToken);
    }
    /**
     * getDashboard and getLeaveAgent both post to dashboard/select, and only their labels differ.
     */
    public void getDashboard(String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken("getDashboard",baseUrl,"web-leave_agent/service/oauth_data/dashboard/select",jsonObject,accessToken);
    }
    public void getIP( String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken("getIP",baseUrl,"web-leave_agent/service/oauth_data/check_is_alle_ip_address/select",jsonObject,accessToken);
    }
    public void getLeaveAgent(String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken("getLeaveAgent", baseUrl, "web-leave_agent/service/oauth_data/dashboard/select", jsonObject, accessToken);
    }
    public void selectReqleaveList( String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken("reqleave_list",baseUrl,"web-leave_agent/service/oauth_data/reqleave_list/select",jsonObject,accessToken);
    }
    /**
     * The api name comes last here, after the access token, unlike the other methods that take one.

     */
    public void selectReqleaveListFor( String baseUrl, JSONObject jsonObject, String accessToken,String apiName){
        postJsonWithToken(apiName,baseUrl,"web-leave_agent/service/oauth_data/reqleave_list/select",jsonObject,accessToken);
    }
    public void getPunchCard( String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken("getPunchCard",baseUrl,"web-leave_agent/service/oauth_data/check_is_alle_ip_address/select",jsonObject,accessToken);
    }
    /**
     * Fixed-label counterpart of selectSignlog on the same signlog/select path.
     */
    public void getPunchSignLog(String baseUrl, JSONObject jsonObject, String accessToken) {
        postJsonWithToken("getPunchSignLog", baseUrl, "web-leave_agent/service/oauth_data/signlog/select", jsonObject, accessToken);
    }
    public void selectReqclassify(String apiName ,String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken(apiName,baseUrl,"web-leave_agent/service/oauth_data/reqclassify/select",jsonObject,accessToken);
    }
    /**
     * reqclassify/select is reached both here, with the fixed label "reqclassify", and through
     * selectReqclassify, with the caller's label.
     */
    public void reqclassify( String baseUrl, JSONObject jsonObject, String accessToken){
        postJsonWithToken("reqclassify",baseUrl,"web-leave_agent/service/oauth_data/reqclassify/select",jsonObject,accessToken);
    }
}
