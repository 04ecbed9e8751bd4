/*
 * Filters a JSON array of role objects down to those that the running app package and login type
 * allow, and collects a user-facing reason for each rejection in the shared static messages list.
 * filterRoles picks the login type from the package name, or from the stored "loginType"
 * preference that applyLoginType writes, and hands off to filterRolesByType. Each kept role gets a
 * "ca_index" entry holding its position in the input array. messages is replaced on each filter
 * call, so callers must read it after the call, and it reflects only the latest one.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppLog;

public class RoleUtils {
    static String tag = "RoleUtils";
    /**
     * Null until the first filter call; afterwards it holds distinct rejection messages in
     * first-seen order, with no duplicates because addMessage checks before adding.
     */
    public static List<String> messages;

    /**
     * Packages other than the two named cases take the default branch, which depends on
     * applyLoginType having stored a value; otherwise loginType is the empty string.
     */
    public static JSONArray filterRoles(Context context, JSONArray roles) throws JSONException {
        String appName = context.getPackageName();
        String loginType = "";
        switch (appName) {
            default:
                loginType = PreferenceManager.getDefaultSharedPreferences(context).getString("loginType", "");
                break;
            case "tw.com.gartavan.app.scss12.schteaapp":
                loginType = "sch";
                break;
            case "tw.com.gartavan.app.scss12.schapp":
                loginType = "par";
                break;
        }
        return RoleUtils.filterRolesByType(context, roles, loginType);
    }

    /**
     * Comma-joined school codes that are exempt from the third-character check in the
     * tw.com.ischool.ntpc branch.
     */
    private static String privateSchoolCodes = "011314,011XYO,011XHO,011XW7,011XOF,011XO7";

    private static JSONArray filterRolesByType(Context context, JSONArray roles, String loginType) throws JSONException {
        AppLog.log(tag, "loginType = " + loginType);

        // When true, a role skips the package and login-type checks and the final teacher check,
        // but the empty-position check above it still applies.
        boolean isAgency = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_agency", false);

        // A new list on each call discards messages from any earlier call.
        messages = new ArrayList<>();
        JSONArray keptRoles = new JSONArray();
        for (int i = 0; i < roles.length(); i++) {
            JSONObject roleObj = roles.getJSONObject(i);
            AppLog.log(tag, "roleObj = " + roleObj);

            String role = roleObj.optString("role");

            String posid = roleObj.optString("posid");
            String posname = roleObj.optString("posname");
            String schno = roleObj.optString("schno");

            // optString yields "" for a missing key, so a sch or sol role lacking both posid and
            // posname is dropped here, before it gets a ca_index.
            if (posid.length() < 1 && posname.length() < 1
                    && (role.equals("sch") || role.equals("sol"))) {
                addMessage("身份職務未設定。");
                continue;
            }

            // Written into the caller's own objects and indexed by input position, not output
            // position: for input [dropped, kept], the kept role carries "1".
            roleObj.put("ca_index", String.valueOf(i));

            if (isAgency) {
                keptRoles.put(roleObj);
                continue;
            }

            if (context.getPackageName().equals("tw.com.ischool.ntpc")) {
                // A loginType outside these four cases, such as "", matches no case, so no role
                // check is applied here.
                switch (loginType) {
                    case "par":
                        if (!role.equals(loginType)) {
                            addMessage("使用家長登入，但此身份非家長。");
                            continue;
                        }
                        break;
                    case "crd":
                        if (!role.equals(loginType)) {
                            addMessage("使用民眾登入，但此身份非民眾。");
                            continue;
                        }
                        break;
                    case "sch":
                        if (!(role.equals("sch") || role.equals("par") || role.equals("sol"))) {
                            addMessage("使用教師登入，但此身份非教師、家長、志工。");
                            continue;
                        }
                        break;
                    case "std":
                        if (!role.equals(loginType)) {
                            addMessage("使用學生登入，但此身份非學生。");
                            continue;
                        }
                        break;
                }

                // A schno shorter than three characters skips this check. For
                // example, "011XYO" is on the list and is kept, while any other code whose third
                // character is '1' is dropped.
                if (schno.length() > 2 && schno.charAt(2) == '1' && !privateSchoolCodes.contains(schno)) {
                    // 第三碼為 1 的都是私立學校
                    addMessage("新北校園通尚未提供私立學校使用，敬請見諒。");
                    continue;
                }
            } else if (context.getPackageName().equals("tw.com.gartavan.app.scss12.schapp")) {
                if (!role.equals("par")) {
                    addMessage("使用家長登入，但此身份非家長。");
                    continue;
                }
            } else if (context.getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp")) {
                if (!(role.equals("sch") || role.equals("par") || role.equals("sol"))) {
                    addMessage("使用教師登入，但此身份非教師、家長、志工。");
                    continue;
                }
            } else if (context.getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {
                if (!(role.equals("sch") || role.equals("par") || role.equals("sol"))) {
                    addMessage("使用教師登入，但此身份非教師、家長、志工。");
                    continue;
                }
            } else if (context.getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp")) {
                if (!(role.equals("sch") || role.equals("par") || role.equals("sol"))) {
                    addMessage("使用教師登入，但此身份非教師、家長、志工。");
                    continue;
                }
            }

            keptRoles.put(roleObj);
        }

        AppLog.log(tag, "returnRols = " + keptRoles);

        // A teacher login must keep at least one sch or sol role: kept roles of only [par] return
        // an empty array plus a message. If nothing was kept, the array is already empty and this
        // check is skipped.
        if (loginType.equals("sch") && keptRoles.length() > 0 && !isAgency) {
            boolean hasTeacher = false;
            for (int i = 0; i < keptRoles.length(); i++) {
                JSONObject roleObj = keptRoles.optJSONObject(i);
                String role = roleObj.optString("role");
                if (role.equals("sch") || role.equals("sol")) {
                    hasTeacher = true;
                    break;
                }
            }

            if (!hasTeacher) {
                AppLog.log(tag, "以教師入口登入，但沒有任何教師或志工身分。登入失敗");
                addMessage("以教師類型登入，但沒有任何教師或志工身分。");
                return new JSONArray();
            }
        }

        return keptRoles;
    }

    private static void addMessage(String message) {
        if (!messages.contains(message)) {
            messages.add(message);
        }
    }

    /**
     * apply() writes asynchronously; the stored value is what filterRoles reads for packages in
     * its default branch.
     */
    public static void applyLoginType(Context context, String loginType) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("loginType", loginType);
        editor.apply();
    }

}
