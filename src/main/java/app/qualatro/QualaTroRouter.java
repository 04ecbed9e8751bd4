/*
 * Turns a push message's JSON into a screen to open. It checks whether the signed-in account may
 * use the message's module and picks a display name for that module. It then points the caller's
 * Intent at a module- and action-specific Activity with the extras that screen reads, and posts a
 * usage record to the app server. resolveMessageIntent changes the Intent it is given in place;
 * its boolean only tells the caller whether to go on, and false comes only from a permission
 * refusal, which also shows a toast. Permissions come from ModuleAuthStore, the role and log
 * identity from AccountRepository, and student lookups from StudentStore. The usage record goes
 * out through AppServerApi, using the same Context cast to ApiCallback.
 */
package app.qualatro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.api.AppServerApi;

import app.data.AccountRepository;
import app.data.ModuleAuthStore;
import app.data.StudentStore;

import app.core.AppLog;
import app.core.SchoolApp;

import app.model.StudentInfo;
import app.model.AccountData;
import app.model.AppPushConfig;

import app.callback.ApiCallback;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.absent.AbsentMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.AbsentStdMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.StdLeaveApplyActivity;
import tw.com.gartavan.app.scss12.schapp.models.annpush.AnnpushApproveListActivity;
import tw.com.gartavan.app.scss12.schapp.models.annpush.AnnpushDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.appchannel.AppChannelDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.appchannel.AppChannelListActivity;
import tw.com.gartavan.app.scss12.schapp.models.c_lesson.C_lessonMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.classmgt.ClassmgtNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.classmgt.Classmgt_verification;
import tw.com.gartavan.app.scss12.schapp.models.edu_pmp.EduPmpItemDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.eduhr.EduHRListActivity;
import tw.com.gartavan.app.scss12.schapp.models.ems.EmsSchMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.guard.GuardActivity;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookGroupListActivity;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookListActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointListActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeaveAgentActivity;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.LsnStudentRollCallActivity;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.LsnmgtAnnpushListActivity;
import tw.com.gartavan.app.scss12.schapp.models.lunchmgt.LunchmgtNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.maintain.MaintainActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentSchoolActivity;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroActivity;
import tw.com.gartavan.app.scss12.schapp.models.national_lib.National_libMainNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.payeasy.PayeasyStdDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.payeasy.PayeasyStdListActivity;
import tw.com.gartavan.app.scss12.schapp.models.pickup.PickupActivity;
import tw.com.gartavan.app.scss12.schapp.models.scoremgt.ScoremgtMainNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.PSRegListActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdRecordActivity;
import tw.com.gartavan.app.scss12.schapp.models.survey.SurveyListActivity;

/**
 * Holds only static helpers and keeps no state of its own; each call reads the shared singletons
 * afresh, so results follow whatever those stores hold at call time.
 */
public class QualaTroRouter {


    /**
     * 依推播訊息的 module 與 action 設定要開啟的畫面；沒有模組權限時回傳 false
     */
    public static boolean resolveMessageIntent(Context context, Intent intent, JSONObject messageObj) {

        // One try wraps everything from reading the message to logging. Any exception on the way,
        // runtime ones included, is printed and skips the usage log, yet the method still returns
        // true. The Intent is left in whatever state it had reached, so the caller may open a
        // half-set-up screen rather than none.
        try {
            // optString and optInt never throw here. A missing action or module becomes the empty
            // string and a missing history_table_id becomes 0, so the switches below never see
            // null; an empty module lands in the default permission case.
            String action = messageObj.optString("action");
            String module = messageObj.optString("module");
            int historyId = messageObj.optInt("history_table_id");

            // QualaTroActivity is the default target; any module/action pair that no case below
            // matches opens it, so an unknown push still opens something.
            intent.setClass(context, QualaTroActivity.class);

            // Looked up once by the raw module name and used both for the permission check and for
            // the program name; the national library pair and the health screens look up other
            // keys of their own.
            AppPushConfig pushConfig = ModuleAuthStore.getInstance(context).findByModule(module);
            // The role is read before any branch needs it. If getAccount() returns null
            // (sendUsageLog allows for that), this line throws into the outer catch and the method
            // returns true with only the default screen set.
            String acctType = AccountRepository.getInstance(context).getAccount().getRole();

            // First pass is the permission gate: an auth value of "0" means no right to the
            // module, and in the checked cases a missing config counts the same; any other auth
            // string passes.
            switch (module) {
                // These modules open without any config or auth check, which is why the name table
                // below carries fallback names for most of them.
                case "web-absent":
                case "web-guard":
                case "web-pickup":
                case "edu_annpush":
                case "app-edu_hr":
                case "app-clm2":
                case "web-clm2":
                    break;
                // Either of the two national library keys grants access; access is refused only
                // when both configs are missing or both carry auth "0". Example: a
                // "web-national_lib" message with no config of its own, while "national_lib" has
                // auth "1", gives auth1 "1" and auth2 "0" and passes.
                case "national_lib":
                case "web-national_lib":
                    AppPushConfig pushConfig1 = ModuleAuthStore.getInstance(context).findByModule("national_lib");
                    AppPushConfig pushConfig2 = ModuleAuthStore.getInstance(context).findByModule("web-national_lib");
                    String auth1 = (pushConfig1 == null? "0": pushConfig1.getAuth());
                    String auth2 = (pushConfig2 == null? "0": pushConfig2.getAuth());

                    if (auth1.equals("0") && auth2.equals("0")) {
                        Toast.makeText(context, "沒有模組權限", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    break;
                case "web-stdbasicmgt":
                case "app-morning_absent":
                    // Accounts with role "par" skip the check for these two modules; every other
                    // role needs a config whose auth is not "0".
                    if (!acctType.equals("par") && (pushConfig == null || pushConfig.getAuth().equals("0"))) {
                        Toast.makeText(context, "沒有模組權限", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    break;
                default:
                    // Also the path for any module name not listed elsewhere, so an unknown module
                    // with no stored config is refused with the toast instead of opening the
                    // default screen.
                    if (pushConfig == null || pushConfig.getAuth().equals("0")) {
                        Toast.makeText(context, "沒有模組權限", Toast.LENGTH_SHORT).show();
                        return false;
                    }
            }

            // progName is only used for the usage log. A stored config supplies its own name.
            // Without one, a few modules that can pass the gate without a config get a fixed name,
            // and the rest, such as the two clm2 keys, log an empty name.
            String progName;
            if (pushConfig == null) {
                switch (module) {
                    case "web-stdbasicmgt":
                        progName = "學生查詢";
                        break;
                    case "web-absent":
                        progName = "學生出缺席";
                        break;
                    case "web-pickup":
                        progName = "幼兒接送";
                        break;
                    case "web-guard":
                        progName = "訪客管理";
                        break;
                    case "edu_annpush":
                        progName = "教育放送臺";
                        break;
                    case "app-edu_hr":
                        progName = "教育104";
                        break;
                    case "app-morning_absent":
                        progName = "上課YO";
                        break;
                    default:
                        progName = "";
                }
            } else {
                progName = pushConfig.getName();
            }

            // Second pass picks the target screen; an action that no case matches keeps the
            // default QualaTroActivity and any extras added before the miss.
            switch (module) {
                case "web-stdbasicmgt":
                    if ("detail".equals(action)) {
                        // Only the detail action is routed for this module; its permission was
                        // already waived for role "par" in the gate above.
                        intent.setClass(context, PSRegListActivity.class);
                    }
                    break;
                case "web-absent":
                    // prog_name_en is added before the action is examined, so every web-absent
                    // message carries it, even one whose action matches no case and stays on the
                    // default screen.
                    Bundle bundle = new Bundle();
                    bundle.putString("prog_name_en", module);
                    intent.putExtras(bundle);

                    switch (action) {
                        case "viewstdleave":
                            try {
                                String idno = "";
                                // The student is matched by the history_idno card id from the
                                // message; if none is found, the default screen opens and no stdid
                                // is passed.
                                if (messageObj.has("history_idno")) idno = messageObj.getString("history_idno");
                                AppLog.debug("QualaTroUtil", "idno = " + idno);
                                StudentInfo student = StudentStore.getInstance(context).findByCardId(idno);
                                AppLog.debug("QualaTroUtil", "student = " + student);
                                if (student != null) {
                                    int stdId = student.getStdId();
                                    intent.setClass(context, AbsentStdMainActivity.class);
                                    intent.putExtra("stdid", stdId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "auditstdleave":
                            // Audit messages carry no student data; only the isFromMsg flag and
                            // the method name go to the absent main screen.
                            intent.setClass(context, AbsentMainActivity.class);
                            intent.putExtra("isFromMsg", true);
                            intent.putExtra("method", "auditstdleave");
                            break;
                        // As with "viewstdleave", a missing or unknown leave_idno keeps the default
                        // screen and adds none of the extras below.
                        case "stdleave_apply":
                            try {
                                String leave_idno = "";
                                if (messageObj.has("leave_idno")) leave_idno = messageObj.getString("leave_idno");
                                // Unlike leave_idno, date and lesson default to empty strings, and
                                // they are passed along only if the student lookup succeeds.
                                String leave_date = messageObj.has("leave_date") ? messageObj.getString("leave_date") : "";
                                String leave_lesson = messageObj.has("leave_lesson") ? messageObj.getString("leave_lesson") : "";
                                StudentInfo student = StudentStore.getInstance(context).findByCardId(leave_idno);
                                if (student != null) {
                                    intent.setClass(context, StdLeaveApplyActivity.class);
                                    intent.putExtra("stdid", student.getStdId());
                                    intent.putExtra("isNewView", true);
                                    intent.putExtra("leave_date", leave_date);
                                    intent.putExtra("leave_lesson", leave_lesson);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "rollcall":
                            try {
                                String rollcall_lesson = "";
                                String rollcall_date = "";
                                // Roll call needs no student lookup, so the roll call screen opens
                                // even when both fields are absent and arrive as empty strings.
                                if (messageObj.has("rollcall_lesson")) rollcall_lesson = messageObj.getString("rollcall_lesson");
                                if (messageObj.has("rollcall_date")) rollcall_date = messageObj.getString("rollcall_date");
                                intent.setClass(context, LsnStudentRollCallActivity.class);
                                intent.putExtra("isFromMsg", true);
                                intent.putExtra("rollcall_lesson", rollcall_lesson);
                                intent.putExtra("rollcall_date", rollcall_date);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "checkrfidattend":
                            try {
                                intent.setClass(context, AbsentStdMainActivity.class);
                                // optInt yields 0 when history_stdid is missing or not a number,
                                // so the screen receives stdid 0 rather than this case failing.
                                intent.putExtra("stdid", messageObj.optInt("history_stdid"));
                                intent.putExtra("action", action);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "morning_rollcall": {
                            // history_key defaults to "" when absent. The split then yields a
                            // single element, and the splits[1] read below throws to the outer
                            // catch, which returns true with only the auth and nowDate extras
                            // added.
                            String key = messageObj.optString("history_key");

                            AppLog.debug("QualaTroUtil", "notifyEvent: at 350 => history_key = " + key);
                            // key 的格式是 [nowDate]_[classid]_[absorder]
                            String[] splits = key.split("_");
                            // rollcall_type starts at "1", so a third part that is missing or not
                            // an integer still leaves a whole-class roll call; only the parse
                            // below can switch it to "2".
                            intent.putExtra("auth", "1");
                            intent.putExtra("nowDate", splits[0]);
                            intent.putExtra("classid", splits[1]);
                            intent.putExtra("rollcall_type", "1");

                            try {
                                // Example: key "D_7_3" splits into "D", "7" and "3", so order is 3
                                // and the screen gets rollcall_type "2" with absorder 3. Key
                                // "D_7_-1" gives order -1, keeping type "1" with no absorder
                                // extra.
                                int order = Integer.parseInt(splits[2]);
                                if (order == -1) {
                                    intent.putExtra("rollcall_type", "1");
                                } else {
                                    intent.putExtra("rollcall_type", "2");
                                    intent.putExtra("absorder", order);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The target is set only after the key is parsed, so a key too short
                            // to hold a classid never reaches this screen.
                            intent.setClass(context, MorningAbsentClassActivity.class);
                        }
                        break;
                        case "morning_stdleave_apply":
                            try {
                                // This morning variant takes the student id straight from
                                // history_stdid instead of a card-id lookup, so the leave screen
                                // always opens, with stdid 0 when the id is absent.
                                String leave_date = messageObj.has("leave_date") ? messageObj.getString("leave_date") : "";
                                String leave_absorders = messageObj.has("leave_absorders") ? messageObj.getString("leave_absorders") : "";
                                int stdid = messageObj.optInt("history_stdid");
                                intent.setClass(context, StdLeaveApplyActivity.class);
                                intent.putExtra("stdid", stdid);
                                intent.putExtra("isNewView", true);
                                intent.putExtra("leave_date", leave_date);
                                intent.putExtra("leave_absorders", leave_absorders);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "morning_main":
                            // Opens the school-wide morning roll call screen with no extras beyond
                            // prog_name_en.
                            intent.setClass(context, MorningAbsentSchoolActivity.class);
                            break;
                    }
                    break;
                case "app-morning_absent":
                    switch (action) {
                        case "rollcall": {
                            // Same key format and handling as web-absent's morning_rollcall,
                            // reached here through the action name rollcall; this module was gated
                            // by role or auth above.
                            String key = messageObj.optString("history_key");

                            AppLog.debug("QualaTroUtil", "notifyEvent: at 350 => history_key = " + key);
                            // key 的格式是 [nowDate]_[classid]_[absorder]
                            String[] splits = key.split("_");
                            intent.putExtra("auth", "1");
                            intent.putExtra("nowDate", splits[0]);
                            intent.putExtra("classid", splits[1]);
                            intent.putExtra("rollcall_type", "1");

                            try {
                                int order = Integer.parseInt(splits[2]);
                                if (order == -1) {
                                    intent.putExtra("rollcall_type", "1");
                                } else {
                                    intent.putExtra("rollcall_type", "2");
                                    intent.putExtra("absorder", order);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            intent.setClass(context, MorningAbsentClassActivity.class);
                        }
                        break;
                        case "stdleave_apply":
                            try {
                                // Matches web-absent's morning_stdleave_apply: stdid comes from
                                // history_stdid, not from a card lookup, and is 0 when missing.
                                String leave_date = messageObj.has("leave_date") ? messageObj.getString("leave_date") : "";
                                String leave_absorders = messageObj.has("leave_absorders") ? messageObj.getString("leave_absorders") : "";
                                int stdid = messageObj.optInt("history_stdid");
                                intent.setClass(context, StdLeaveApplyActivity.class);
                                intent.putExtra("stdid", stdid);
                                intent.putExtra("isNewView", true);
                                intent.putExtra("leave_date", leave_date);
                                intent.putExtra("leave_absorders", leave_absorders);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "main":
                            intent.setClass(context, MorningAbsentSchoolActivity.class);
                            break;
                    }
                    break;
                case "app-staff-attendance":
                    switch (action) {
                        case "approve":
                        case "approve_overtime":
                        case "approve_overtime2":
                        case "approve_onduty":
                            // All four approval actions share one screen; the action extra is what
                            // tells them apart there.
                            intent.setClass(context, NewLeaveAgentActivity.class);
                            intent.putExtra("fromMsg", true);
                            intent.putExtra("action", action);
                            break;
                    }
                    break;
                case "web-leave_agent":
                    // Only approve is routed; other leave_agent actions keep the default screen
                    // with no extras.
                    if ("approve".equals(action)) {
                        intent.setClass(context, LeaveAgentActivity.class);
                        intent.putExtra("fromMsg", true);
                        intent.putExtra("action", action);
                    }
                    break;
                case "web-clm2":
                case "app-clm2":
                    switch (action) {
                        case "clm2_sign":
                            try {
                                // nowDate is added before the target is chosen, so both
                                // homework-book screens below receive it, empty when hmdate is
                                // absent.
                                intent.putExtra("nowDate", messageObj.has("hmdate") ? messageObj.getString("hmdate") : "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The group list is set first, then replaced for role "par". The role
                            // is read again here rather than reusing acctType, so it follows the
                            // account stored at this moment.
                            intent.setClass(context, HMBookGroupListActivity.class);
                            if (AccountRepository.getInstance(context).getAccount().getRole().equals("par")) {
                                intent.setClass(context, HMBookListActivity.class);
                                intent.putExtra("prog_name_en", module);
                            }
                            break;
                        case "main":
                        case "auto_time":
                            // main and auto_time open the group list with no date and no role
                            // switch.
                            intent.setClass(context, HMBookGroupListActivity.class);
                            break;
                    }
                    break;
                case "web-lunchmgt":
                case "lunchmgt":
                    // Both lunch module keys open the same screen; prog_name_en records which key
                    // the message came under.
                    if ("list".equals(action)) {
                        intent.setClass(context, LunchmgtNewActivity.class);
                        intent.putExtra("prog_name_en", module);
                    }
                    break;
                case "web-classmgt":
                    // list and approve go to different class-management screens; any other action
                    // keeps the default.
                    switch (action) {
                        case "list":
                            intent.setClass(context, ClassmgtNewActivity.class);
                            break;
                        case "approve":
                            intent.setClass(context, Classmgt_verification.class);
                            break;
                    }
                    break;
                case "web-guard":
                    if ("detail".equals(action)) {
                        // Guard and pickup detail messages open their screens with no extras; both
                        // modules skip the permission gate above.
                        intent.setClass(context, GuardActivity.class);
                    }
                    break;
                case "web-pickup":
                    if ("detail".equals(action)) {
                        intent.setClass(context, PickupActivity.class);
                    }
                    break;
                case "stdhealth":
                    if ("detail".equals(action)) {
                        // Either health entrance config with an auth other than "0" routes to the
                        // record screen, checking the new one first. With neither, the default
                        // screen opens but still carries the stdid extra, which is put before the
                        // check.
                        AppPushConfig pushConfigNew = ModuleAuthStore.getInstance(context).findByModule("health_custom_entrance_new");
                        AppPushConfig pushConfigOld = ModuleAuthStore.getInstance(context).findByModule("health_custom_entrance");
                        intent.putExtra("stdid", messageObj.optInt("stdid"));
                        if (pushConfigNew != null && !"0".equals(pushConfigNew.getAuth())) {
                            intent.setClass(context, StdRecordActivity.class);
                        } else if (pushConfigOld != null && !"0".equals(pushConfigOld.getAuth())) {
                            intent.setClass(context, StdRecordActivity.class);
                        }
                    }
                    break;
                case "web-health":
                    if ("web_noti".equals(action)) {
                        // fromMsg is set before the entrance check, so it also reaches the default
                        // screen when neither entrance is granted.
                        intent.putExtra("fromMsg", true);
                        AppPushConfig pushConfigNew = ModuleAuthStore.getInstance(context).findByModule("health_custom_entrance_new");
                        AppPushConfig pushConfigOld = ModuleAuthStore.getInstance(context).findByModule("health_custom_entrance");
                        if (pushConfigNew != null && !"0".equals(pushConfigNew.getAuth())) {
                            intent.setClass(context, StdRecordActivity.class);
                        } else if (pushConfigOld != null && !"0".equals(pushConfigOld.getAuth())) {
                            intent.setClass(context, StdRecordActivity.class);
                        }
                    }
                    break;
                case "web-edupmp":
                case "app-edupmp":
                case "web-edu_pmp":
                    if ("detail".equals(action)) {
                        // Three module keys share this detail screen; item_uuid becomes "" when
                        // absent.
                        intent.putExtra("uuid", messageObj.optString("item_uuid"));
                        intent.putExtra("fromMsg", true);
                        intent.setClass(context, EduPmpItemDetailActivity.class);
                    }
                    break;
                case "web-annpush":
                    switch (action) {
                        case "clublist":
                            intent.setClass(context, LsnmgtAnnpushListActivity.class);
                            try {
                                // The announcement list expects a lsn JSON string; a message gives
                                // it one holding only teaid 0.
                                JSONObject lsn = new JSONObject();
                                intent.putExtra("isFromMsg", true);
                                lsn.put("teaid", 0);
                                intent.putExtra("lsn", lsn.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "detail":
                            intent.setClass(context, AnnpushDetailActivity.class);
                            // historyId is the history_table_id read at the top, 0 if the message
                            // lacks it.
                            intent.putExtra("id", historyId);
                            break;
                        case "approve":
                            intent.setClass(context, AnnpushApproveListActivity.class);
                            break;
                    }
                    break;
                case "edu_annpush":
                    switch (action) {
                        case "detail":
                            intent.setClass(context, AppChannelDetailActivity.class);
                            // These put calls have no local catch, so a JSONException here goes to
                            // the outer catch and the method still returns true. opt returns null
                            // for a missing key, and org.json's put with a null value leaves the
                            // key out, so missing fields are simply absent from the data string.
                            JSONObject detailData = new JSONObject();
                            detailData.put("channel_name", messageObj.opt("channel_name"));
                            detailData.put("uuid", messageObj.opt("uuid"));
                            intent.putExtra("data", detailData.toString());
                            break;
                        case "channel":
                            intent.setClass(context, AppChannelListActivity.class);
                            JSONObject channelData = new JSONObject();
                            // Channel and issue both read the message's name key but store it
                            // under different keys, channel_name or issue_name, with a type field
                            // naming which kind it is.
                            channelData.put("channel_name", messageObj.opt("name"));
                            channelData.put("uuid", messageObj.opt("uuid"));
                            channelData.put("type", "channel");
                            intent.putExtra("data", channelData.toString());
                            break;
                        case "issue":
                            intent.setClass(context, AppChannelListActivity.class);
                            JSONObject issueData = new JSONObject();
                            issueData.put("issue_name", messageObj.opt("name"));
                            issueData.put("uuid", messageObj.opt("uuid"));
                            issueData.put("type", "issue");
                            intent.putExtra("data", issueData.toString());
                            break;
                    }
                    break;
                case "web-ipoint":
                    if ("permit_point".equals(action)) {
                        // Only permit_point is routed, with no extras.
                        intent.setClass(context, IpointListActivity.class);
                    }
                    break;
                case "national_lib":
                case "web-national_lib":
                    if ("overdue".equals(action)) {
                        // Both library keys share this branch; the gate above already accepted the
                        // auth of either key.
                        intent.setClass(context, National_libMainNewActivity.class);
                        intent.putExtra("fromMsg", true);
                    }
                    break;
                case "c_lesson":
                    if ("like_tag".equals(action)) {
                        intent.setClass(context, C_lessonMainActivity.class);
                    }
                    break;
                case "app-edu_hr":
                    if ("reqmemo".equals(action)) {
                        // show_reqmemo is the only extra; other edu_hr actions keep the default
                        // screen.
                        intent.setClass(context, EduHRListActivity.class);
                        intent.putExtra("show_reqmemo", true);
                    }
                    break;
                case "web-scoremgt":
                    switch (action) {
                        case "online_paper":
                            // online_paper is the only scoremgt action with a screen of its own.
                            intent.setClass(context, ScoremgtMainNewActivity.class);
                            break;
                    }
                    break;
                case "payeasy":
                    switch (action) {
                        case "main":
                            intent.setClass(context, PayeasyStdListActivity.class);
                            break;
                        case "detail":
                            intent.setClass(context, PayeasyStdDetailActivity.class);
                            // The whole push message goes along as one JSON string rather than as
                            // single fields; main passes nothing.
                            intent.putExtra("data", messageObj.toString());
                            intent.putExtra("from_msg", true);
                            break;
                    }
                    break;
                case "app-ems":
                    if ("main".equals(action)) {
                        intent.setClass(context, EmsSchMainActivity.class);
                    }
                    break;
                case "app-survey123":
                case "web-survey123":
                    // survey and detail build identical extras and the same target; only the
                    // action extra differs between them.
                    if ("survey".equals(action)) {
                        intent.putExtra("survey_uuid", messageObj.optString("survey_uuid"));
                        intent.putExtra("fromMsg", true);
                        intent.putExtra("action", action);
                        intent.setClass(context, SurveyListActivity.class);
                    } else if ("detail".equals(action)) {
                        intent.putExtra("survey_uuid", messageObj.optString("survey_uuid"));
                        intent.putExtra("fromMsg", true);
                        intent.putExtra("action", action);
                        intent.setClass(context, SurveyListActivity.class);
                    }
                    break;
                case "web-maintain":
                    if ("main".equals(action)) {
                        intent.setClass(context, MaintainActivity.class);
                        // msg_id repeats history_table_id, already held in historyId, and is 0
                        // when absent.
                        intent.putExtra("msg_id", messageObj.optInt("history_table_id"));
                        intent.putExtra("from_msg", true);
                    }
                    break;
            }
            // Reached only when nothing above threw; permission refusals return before this line,
            // so refused messages are never logged.
            sendUsageLog(context, module, progName);
        } catch (Exception ex){
            ex.printStackTrace();
        }

        // True whenever the gate let the message through, even if routing failed midway; only the
        // three refusal branches return false.
        return true;
    }

    /**
     * Builds the usage record from the current account and the module fields, then posts it to the
     * app server's module log.
     */
    private static void sendUsageLog(Context context, String module, String progName) {
        JSONObject data = new JSONObject();
        AccountData account = AccountRepository.getInstance(context).getAccount();
        try {
            // With no account these values are null, and org.json's put drops a key given null, so
            // the record then holds only progid and progname.
            data.put("schno", account == null ? null : account.getSchno());
            data.put("name", account == null ? null : account.getName());
            data.put("posid", account == null ? null : account.getPosid());
            data.put("posname", account == null ? null : account.getPosname());
            data.put("progid", module);
            data.put("progname", progName);
            data.put("idno", account == null ? null : account.getIdentity());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The Context passed in is cast to ApiCallback, so resolveMessageIntent needs a context
        // that implements it. Otherwise the cast throws inside the caller's try, the log is
        // dropped, and routing still returns true.
        AppServerApi api = new AppServerApi((ApiCallback)context);
        // The server address comes from the application singleton, not from the account.
        api.insertModuleLog(SchoolApp.getInstance().getServerUrl(), data);
    }
}
