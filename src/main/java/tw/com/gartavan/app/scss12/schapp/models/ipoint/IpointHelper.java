/*
 * Keeps process-wide static state for the points feature: fixed option lists built once when the
 * class loads, lookup maps and item lists that the load methods swap in from server data, two mode
 * flags, the current user and the menu entries. buildMenu and addShareView both read currentUser,
 * so setCurrentUser should run first. Until then currentUser is an empty object, its role reads as
 * an empty string and names fall back to the account data. Every field is static, so all screens
 * see the same values, and each load or set call replaces what was there before.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.data.AccountRepository;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.model.AccountData;

public class IpointHelper {


    /**
     * Both flags start false and change only through their setters; addShareView picks its label
     * format from schoolMode.
     */
    private static boolean schoolMode;
    private static boolean pointsEnabled;
    /**
     * Option lists filled in the static block below; each entry is a JSONObject with text and
     * value, and giver and permit entries also carry a name.
     */
    static List<JSONObject> giverItems = new ArrayList<>();
    static List<JSONObject> permitItems = new ArrayList<>();
    static List<JSONObject> schoolTypes = new ArrayList<>();
    static List<JSONObject> gradeLevels = new ArrayList<>();
    static List<JSONObject> extraItems = new ArrayList<>();

    /**
     * Each name map and its item list below are replaced together, not merged, by the matching
     * load method; for example, loadTypeData sets typeNames and typeItems in one call.
     */
    static HashMap<String, String> typeNames = new HashMap<>();
    static HashMap<String, String> intervalNames = new HashMap<>();
    static HashMap<String, String> pointTypeNames = new HashMap<>();
    static HashMap<String, String> autoNames = new HashMap<>();
    static HashMap<String, String> pointLimitNames = new HashMap<>();
    static List<String> clsClassidList = new ArrayList<>();
    static List<String> subClassidList = new ArrayList<>();

    static List<JSONObject> typeItems = new ArrayList<>();
    static List<JSONObject> intervalItems = new ArrayList<>();
    static List<JSONObject> pointTypeItems = new ArrayList<>();
    static List<JSONObject> autoItems = new ArrayList<>();
    static List<JSONObject> pointLimitItems = new ArrayList<>();

    static final String[] threeColors = new String[]{"#04ba58", "#f79801", "#049ee2"};
    static final String[] fourColors = new String[]{"#f79800", "#ef2846", "#039a0f", "#a247fd"};
    static final String[] sixColors = new String[] {"#00c9d1", "#4baed9", "#fc88a7", "#92c472", "#7572c4", "#ff7b40"};


    /**
     * Rebuilt from scratch by buildMenu; each entry carries icon, name and function, and some also
     * carry a count flag.
     */
    static List<JSONObject> menuItems = new ArrayList<>();
    /**
     * Empty until setCurrentUser runs, so optString reads on it return the empty string or the
     * fallback they pass.
     */
    static JSONObject currentUser = new JSONObject();


    static {
        // Each group is built in its own try block, so a JSONException in one group still leaves
        // the other groups filled.
        try {
            JSONObject clsTea = new JSONObject();
            clsTea.put("name", "giver_cls_tea");
            clsTea.put("text", "導師");
            clsTea.put("value", "1");
            giverItems.add(clsTea);

            JSONObject subTea = new JSONObject();
            subTea.put("name", "giver_sub_tea");
            subTea.put("text", "科任");
            subTea.put("value", "1");
            giverItems.add(subTea);

            JSONObject staff = new JSONObject();
            staff.put("name", "giver_staff");
            staff.put("text", "行政人員");
            staff.put("value", "1");
            giverItems.add(staff);

            JSONObject par = new JSONObject();
            par.put("name", "giver_par");
            par.put("text", "家長");
            par.put("value", "1");
            giverItems.add(par);

            // The three student roles share the name giver_std and differ only in value: 1, 2 and
            // 3.
            JSONObject monitor = new JSONObject();
            monitor.put("name", "giver_std");
            monitor.put("text", "班長");
            monitor.put("value", "1");
            giverItems.add(monitor);

            JSONObject viceMonitor = new JSONObject();
            viceMonitor.put("name", "giver_std");
            viceMonitor.put("text", "副班長");
            viceMonitor.put("value", "2");
            giverItems.add(viceMonitor);

            JSONObject disciplineLeader = new JSONObject();
            disciplineLeader.put("name", "giver_std");
            disciplineLeader.put("text", "風紀股長");
            disciplineLeader.put("value", "3");
            giverItems.add(disciplineLeader);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // All permit entries have value 1; only the name tells the roles apart.
        try {
            JSONObject jsonTea = new JSONObject();
            jsonTea.put("name", "permit_tea");
            jsonTea.put("text", "教師");
            jsonTea.put("value", "1");
            permitItems.add(jsonTea);

            JSONObject jsonStd = new JSONObject();
            jsonStd.put("name", "permit_std");
            jsonStd.put("text", "學生");
            jsonStd.put("value", "1");
            permitItems.add(jsonStd);

            JSONObject jsonPar = new JSONObject();
            jsonPar.put("name", "permit_par");
            jsonPar.put("text", "家長");
            jsonPar.put("value", "1");
            permitItems.add(jsonPar);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String[] theData = new String[]{"國小", "國中", "高中", "高職", "綜合高中", "幼兒園", "國小補校",
                    "國中補校", "高中進修學校", "高職進修學校", "專科", "大學", "其他"};

            // Values are powers of two taken from the position in the full array, so they stay
            // fixed even for skipped types: 國小 is 1, 國中 2, 高中 4, and 國小補校 keeps 64 although 幼兒園 at
            // 32 is not listed. The int cast is exact up to 2^12 = 4096, and distinct bits mean
            // any sum of chosen values identifies each type in it.
            for (int i = 0; i < theData.length; i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("text", theData[i]);
                jsonObject.put("value", (int) Math.pow(2, i));

                // every type gets its value, but only some are offered in the list
                if (!theData[i].equals("幼兒園") && !theData[i].equals("專科") && !theData[i].equals("大學") && !theData[i].equals("其他")) {
                    schoolTypes.add(jsonObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String[] theData = new String[]{"一年級", "二年級", "三年級", "四年級", "五年級", "六年級", "國一", "國二", "國三", "高一", "高二", "高三"};
            // Grades run 1 to 12 in array order, so 國一 is 7 and 高三 is 12.
            for (int i = 0; i < theData.length; i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("text", theData[i]);
                jsonObject.put("value", i + 1);
                gradeLevels.add(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public static boolean isSchoolMode() {
        return schoolMode;
    }

    public static boolean isPointsEnabled() {
        return pointsEnabled;
    }

    /**
     * Builds a new DecimalFormat on each call and groups thousands with the default locale's
     * separator: where that is a comma, 1234567 becomes 1,234,567 and -1500 becomes -1,500.
     */
    public static String formatNumber(int number) {
        DecimalFormat formatter = new DecimalFormat("#,###");
        return formatter.format(number);
    }

    /**
     * Rebuilds menuItems in a fixed order (announce, record, gift, reason, search, pointMgt,
     * setting) and skips any entry whose condition fails. Example: isPermit false, isGiver true,
     * isManage false and role tea gives announce, gift, reason, pointMgt. An exception is printed
     * and leaves menuItems holding only the entries added before it.
     */
    public static void buildMenu(AccountData userInfo, boolean isPermit, boolean isGiver, boolean isManage) {
        try {
            // A fresh list rather than clear(), so anyone still holding the previous list keeps
            // its old entries.
            menuItems = new ArrayList<>();

            JSONObject jsonMenuAnnounce = new JSONObject();
            jsonMenuAnnounce.put("icon", R.drawable.icon_announce_blue);
            jsonMenuAnnounce.put("name", "積點公告");
            // count is true for announce and gift, false for pointMgt, and absent from the other
            // entries.
            jsonMenuAnnounce.put("count", true);
            jsonMenuAnnounce.put("function", "announce");
            menuItems.add(jsonMenuAnnounce);

            if (isPermit) {
                JSONObject jsonMenuRecord = new JSONObject();
                jsonMenuRecord.put("icon", R.drawable.icon_record_blue2);
                jsonMenuRecord.put("name", "積點歷程");
                jsonMenuRecord.put("function", "record");
                menuItems.add(jsonMenuRecord);
            }

            JSONObject jsonMenuGift = new JSONObject();
            jsonMenuGift.put("icon", R.drawable.icon_gift_blue);
            jsonMenuGift.put("name", "獎品兌換");
            jsonMenuGift.put("count", true);
            jsonMenuGift.put("function", "gift");
            menuItems.add(jsonMenuGift);

            JSONObject jsonMenuReason = new JSONObject();
            jsonMenuReason.put("icon", R.drawable.icon_reason_blue);
            jsonMenuReason.put("name", "積點事由");
            jsonMenuReason.put("function", "reason");
            menuItems.add(jsonMenuReason);

            // optString gives an empty string when role is missing, so before setCurrentUser no
            // search entry is added.
            if (currentUser.optString("role").equals("sch") || currentUser.optString("role").equals("par")) {
                JSONObject jsonMenuSearch = new JSONObject();
                jsonMenuSearch.put("icon", R.drawable.icon_search_blue);
                jsonMenuSearch.put("name", "查詢積點");
                jsonMenuSearch.put("function", "search");
                menuItems.add(jsonMenuSearch);
            }

            // The point-management entry shows if either flag is set, while the settings entry
            // needs isManage alone.
            if (isGiver || isManage) {
                JSONObject jsonMenuPoint = new JSONObject();
                jsonMenuPoint.put("icon", R.drawable.icon_p_coin_blue2);
                jsonMenuPoint.put("name", "點數管理");
                jsonMenuPoint.put("count", false);
                jsonMenuPoint.put("function", "pointMgt");
                menuItems.add(jsonMenuPoint);
            }

            if (isManage) {
                JSONObject jsonMenuSetting = new JSONObject();
                jsonMenuSetting.put("icon", R.drawable.icon_setting_blue2);
                jsonMenuSetting.put("name", "活動設定");
                jsonMenuSetting.put("function", "setting");
                menuItems.add(jsonMenuSetting);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the caller's map itself rather than a copy, so the caller's later changes to it show
     * here. optJSONObject yields null for an element that is not an object, so the list can hold
     * nulls. A null para throws after autoNames is set, leaving autoItems as the new empty list.
     */
    public static void loadAutoData(HashMap<String, String> result, JSONArray para) {
        IpointHelper.autoNames = result;
        autoItems = new ArrayList<>();
        for (int i = 0; i < para.length(); i++) {
            autoItems.add(para.optJSONObject(i));
        }
    }

    /**
     * Same pattern as loadAutoData, for intervalNames and intervalItems.
     */
    public static void loadIntervalData(HashMap<String, String> result, JSONArray para) {
        IpointHelper.intervalNames = result;
        intervalItems = new ArrayList<>();
        for (int i = 0; i < para.length(); i++) {
            intervalItems.add(para.optJSONObject(i));
        }
    }

    /**
     * Same pattern as loadAutoData, for pointLimitNames and pointLimitItems.
     */
    public static void loadPointLimitData(HashMap<String, String> result, JSONArray para) {
        IpointHelper.pointLimitNames = result;
        pointLimitItems = new ArrayList<>();
        for (int i = 0; i < para.length(); i++) {
            pointLimitItems.add(para.optJSONObject(i));
        }
    }

    /**
     * Same pattern as loadAutoData, for pointTypeNames and pointTypeItems.
     */
    public static void loadPointTypeData(HashMap<String, String> result, JSONArray para) {
        IpointHelper.pointTypeNames = result;
        pointTypeItems = new ArrayList<>();
        for (int i = 0; i < para.length(); i++) {
            pointTypeItems.add(para.optJSONObject(i));
        }
    }

    /**
     * Same pattern as loadAutoData, for typeNames and typeItems.
     */
    public static void loadTypeData(HashMap<String, String> result, JSONArray para) {
        IpointHelper.typeNames = result;
        typeItems = new ArrayList<>();
        for (int i = 0; i < para.length(); i++) {
            typeItems.add(para.optJSONObject(i));
        }
    }

    public static void setSchoolMode(boolean schoolMode) {
        IpointHelper.schoolMode = schoolMode;
    }

    public static void setPointsEnabled(boolean pointsEnabled) {
        IpointHelper.pointsEnabled = pointsEnabled;
    }

    /**
     * Replaces the whole object, so nothing from the previous user survives. org.json's put
     * removes the key for a null value, so a null name or role makes addShareView fall back to the
     * account values, and makes buildMenu read the role as empty.
     */
    public static void setCurrentUser(String name, String idno, String role) {
        currentUser = new JSONObject();
        try {
            currentUser.put("name", name);
            currentUser.put("idno", idno);
            currentUser.put("role", role);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates one share header, fills in the title, a sender line and an icon chosen by
     * fromFunction, then appends it to layout. Inflating with a null root means the XML root's
     * layout attributes are not applied, and addView gives the view default params instead.
     * fromFunction must not be null, because a switch on a null String throws.
     */
    public static void addShareView(Context context, LinearLayout layout, String fromFunction, String title) {
        LinearLayout contentLayout = (LinearLayout) LayoutInflater
                .from(context)
                .inflate(R.layout.item_ipoint_share_view, null);

        ImageView imgIcon = contentLayout.findViewById(R.id.img_icon);
        AlleTextView tvActName = contentLayout.findViewById(R.id.tv_activity_name);
        AlleTextView tvTeachName = contentLayout.findViewById(R.id.tv_teacher_name);

        // Account data supplies the fallbacks whenever currentUser lacks a name or role.
        AccountData userInfo = AccountRepository.getInstance(context).getAccount();
        tvActName.setText(title);

        // School mode writes class name, position name and user name separated by spaces; the user
        // name comes from currentUser, or from the account if currentUser has none.
        if (IpointHelper.isSchoolMode()) {
            tvTeachName.setText(String.format("%s %s %s",
                    AccountRepository.getInstance(context).getClassInfo(context).getClassName(),
                    userInfo.getPosname(),
                    IpointHelper.currentUser.optString("name", userInfo.getName())));
        } else {
            // Role comes from currentUser and falls back to the account role only when the key is
            // absent; for example, before setCurrentUser with account role par, the line reads 家長
            // followed by the account name.
            if (currentUser.optString("role", userInfo.getRole()).equals("par")) {
                tvTeachName.setText(String.format("家長 %s", IpointHelper.currentUser.optString("name", userInfo.getName())));
            } else if (currentUser.optString("role", userInfo.getRole()).equals("std")) {
                tvTeachName.setText(String.format("學生 %s", IpointHelper.currentUser.optString("name", userInfo.getName())));
            } else {
                // Any other role, including an empty string, gets the position name as its prefix.
                tvTeachName.setText(String.format("%s %s", userInfo.getPosname(), IpointHelper.currentUser.optString("name", userInfo.getName())));
            }
        }

        // Icons match those buildMenu uses for the same function name; setting and any other name
        // match no case and keep the image from the layout.
        switch (fromFunction) {
            case "announce":
                imgIcon.setImageResource(R.drawable.icon_announce_blue);
                break;
            case "record":
                imgIcon.setImageResource(R.drawable.icon_record_blue2);
                break;
            case "gift":
                imgIcon.setImageResource(R.drawable.icon_gift_blue);
                break;
            case "reason":
                imgIcon.setImageResource(R.drawable.icon_reason_blue);
                break;
            case "search":
                imgIcon.setImageResource(R.drawable.icon_search_blue);
                break;
            case "pointMgt":
                imgIcon.setImageResource(R.drawable.icon_p_coin_blue2);
                break;
        }

        layout.addView(contentLayout);
    }
}
