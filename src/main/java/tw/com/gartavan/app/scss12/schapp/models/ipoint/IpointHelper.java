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


    private static boolean schoolMode;
    private static boolean pointsEnabled;
    static List<JSONObject> giverItems = new ArrayList<>();
    static List<JSONObject> permitItems = new ArrayList<>();
    static List<JSONObject> schoolTypes = new ArrayList<>();
    static List<JSONObject> gradeLevels = new ArrayList<>();
    static List<JSONObject> extraItems = new ArrayList<>();

    static HashMap<String, String> tagTexts = new HashMap<>();
    static HashMap<String, String> classTexts = new HashMap<>();
    static HashMap<String, String> gradeTexts = new HashMap<>();
    static HashMap<String, String> roleTexts = new HashMap<>();
    static HashMap<String, String> subjectTexts = new HashMap<>();
    static List<String> clsClassidList = new ArrayList<>();
    static List<String> subClassidList = new ArrayList<>();

    static List<JSONObject> tagList = new ArrayList<>();
    static List<JSONObject> classList = new ArrayList<>();
    static List<JSONObject> gradeList = new ArrayList<>();
    static List<JSONObject> roleList = new ArrayList<>();
    static List<JSONObject> subjectList = new ArrayList<>();

    static final String[] threeColors = new String[]{"#04ba58", "#f79801", "#049ee2"};
    static final String[] fourColors = new String[]{"#f79800", "#ef2846", "#039a0f", "#a247fd"};
    static final String[] sixColors = new String[] {"#00c9d1", "#4baed9", "#fc88a7", "#92c472", "#7572c4", "#ff7b40"};


    static List<JSONObject> menuItems = new ArrayList<>();
    static JSONObject currentUser = new JSONObject();


    static {
        try {
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("name", "giver_cls_tea");
            jsonObject1.put("text", "導師");
            jsonObject1.put("value", "1");
            giverItems.add(jsonObject1);

            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("name", "giver_sub_tea");
            jsonObject2.put("text", "科任");
            jsonObject2.put("value", "1");
            giverItems.add(jsonObject2);

            JSONObject jsonObject3 = new JSONObject();
            jsonObject3.put("name", "giver_staff");
            jsonObject3.put("text", "行政人員");
            jsonObject3.put("value", "1");
            giverItems.add(jsonObject3);

            JSONObject jsonObject4 = new JSONObject();
            jsonObject4.put("name", "giver_par");
            jsonObject4.put("text", "家長");
            jsonObject4.put("value", "1");
            giverItems.add(jsonObject4);

            JSONObject jsonObject5 = new JSONObject();
            jsonObject5.put("name", "giver_std");
            jsonObject5.put("text", "班長");
            jsonObject5.put("value", "1");
            giverItems.add(jsonObject5);

            // Several giver entries share the name "giver_std" and differ only by value (1, 2, 3),
            // so a lookup by name alone finds only the first.
            JSONObject jsonObject6 = new JSONObject();
            jsonObject6.put("name", "giver_std");
            jsonObject6.put("text", "副班長");
            jsonObject6.put("value", "2");
            giverItems.add(jsonObject6);

            JSONObject jsonObject7 = new JSONObject();
            jsonObject7.put("name", "giver_std");
            jsonObject7.put("text", "風紀股長");
            jsonObject7.put("value", "3");
            giverItems.add(jsonObject7);
        } catch (JSONException e) {
            e.printStackTrace();
        }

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

            // Indices still advance over the types left out of the list below, so a listed type's
            // value depends on its place in theData; reordering or inserting entries changes every
            // later value.
            for (int i = 0; i < theData.length; i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("text", theData[i]);
                // Each school type gets its own bit (2^index), so the values can be OR-ed into one
                // mask: "國小" is 1, "國中" is 2, "高中" is 4, "其他" is 4096.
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
            for (int i = 0; i < theData.length; i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("text", theData[i]);
                // Grade values are 1-based positions in theData, so "一年級" is 1, "國一" is 7 and "高三"
                // is 12; reordering the array changes the stored values.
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
     * Groups thousands with the locale's separator, e.g. 1234567 becomes "1,234,567".
     */
    public static String formatNumber(int number) {
        DecimalFormat formatter = new DecimalFormat("#,###");
        return formatter.format(number);
    }

    public static void buildMenu(AccountData userInfo, boolean isSchoolMode, boolean isPointsEnabled, boolean isManagePermit) {
        try {
            // A fresh list replaces the old one on every call, so a caller still holding the
            // previous menuItems keeps the old menu.
            menuItems = new ArrayList<>();

            JSONObject jsonMenu1 = new JSONObject();
            jsonMenu1.put("icon", R.drawable.icon_announce_blue);
            jsonMenu1.put("name", "積點公告");
            jsonMenu1.put("count", true);
            jsonMenu1.put("function", "announce");
            menuItems.add(jsonMenu1);

            if (isSchoolMode) {
                JSONObject jsonMenuRecord = new JSONObject();
                jsonMenuRecord.put("icon", R.drawable.icon_record_blue2);
                jsonMenuRecord.put("name", "積點歷程");
                jsonMenuRecord.put("function", "record");
                menuItems.add(jsonMenuRecord);
            }

            JSONObject jsonMenu2 = new JSONObject();
            jsonMenu2.put("icon", R.drawable.icon_gift_blue);
            jsonMenu2.put("name", "獎品兌換");
            jsonMenu2.put("count", true);
            jsonMenu2.put("function", "gift");
            menuItems.add(jsonMenu2);

            JSONObject jsonMenu4 = new JSONObject();
            jsonMenu4.put("icon", R.drawable.icon_reason_blue);
            jsonMenu4.put("name", "積點事由");
            jsonMenu4.put("function", "reason");
            menuItems.add(jsonMenu4);

            // Reads the role set by setCurrentUser, so setCurrentUser must run before buildMenu or
            // the search entry is left out; with no role set optString gives "" and matches
            // neither.
            if (currentUser.optString("role").equals("sch") || currentUser.optString("role").equals("par")) {
                JSONObject jsonMenu3 = new JSONObject();
                jsonMenu3.put("icon", R.drawable.icon_search_blue);
                jsonMenu3.put("name", "查詢積點");
                jsonMenu3.put("function", "search");
                menuItems.add(jsonMenu3);
            }

            // The point-management entry shows if either flag is set, while the settings entry
            // needs isManagePermit alone.
            if (isPointsEnabled || isManagePermit) {
                JSONObject jsonMenuPoint = new JSONObject();
                jsonMenuPoint.put("icon", R.drawable.icon_p_coin_blue2);
                jsonMenuPoint.put("name", "點數管理");
                jsonMenuPoint.put("count", false);
                jsonMenuPoint.put("function", "pointMgt");
                menuItems.add(jsonMenuPoint);
            }

            if (isManagePermit) {
                JSONObject jsonMenu5 = new JSONObject();
                jsonMenu5.put("icon", R.drawable.icon_setting_blue2);
                jsonMenu5.put("name", "活動設定");
                jsonMenu5.put("function", "setting");
                menuItems.add(jsonMenu5);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadRoleData(HashMap<String, String> result, JSONArray para) {
        // The passed map is kept by reference, not copied, so later changes the caller makes to it
        // show up here.
        IpointHelper.roleTexts = result;
        roleList = new ArrayList<>();
        for (int i = 0; i < para.length(); i++) {
            // optJSONObject gives null for an element that is not an object, so the list can hold
            // nulls.
            roleList.add(para.optJSONObject(i));
        }
    }

    public static void loadClassData(HashMap<String, String> result, JSONArray para) {
        IpointHelper.classTexts = result;
        classList = new ArrayList<>();
        for (int i = 0; i < para.length(); i++) {
            classList.add(para.optJSONObject(i));
        }
    }

    public static void loadSubjectData(HashMap<String, String> result, JSONArray para) {
        IpointHelper.subjectTexts = result;
        subjectList = new ArrayList<>();
        for (int i = 0; i < para.length(); i++) {
            subjectList.add(para.optJSONObject(i));
        }
    }

    public static void loadGradeData(HashMap<String, String> result, JSONArray para) {
        IpointHelper.gradeTexts = result;
        gradeList = new ArrayList<>();
        for (int i = 0; i < para.length(); i++) {
            gradeList.add(para.optJSONObject(i));
        }
    }

    public static void loadTagData(HashMap<String, String> result, JSONArray para) {
        IpointHelper.tagTexts = result;
        tagList = new ArrayList<>();
        for (int i = 0; i < para.length(); i++) {
            tagList.add(para.optJSONObject(i));
        }
    }

    public static void setSchoolMode(boolean schoolMode) {
        IpointHelper.schoolMode = schoolMode;
    }

    public static void setPointsEnabled(boolean pointsEnabled) {
        IpointHelper.pointsEnabled = pointsEnabled;
    }

    /**
     * Replaces the whole object, so a role or name from an earlier user never survives; a
     * JSONException leaves it empty.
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

    public static void addShareView(Context context, LinearLayout layout, String fromFunction, String title) {
        LinearLayout contentLayout = (LinearLayout) LayoutInflater
                .from(context)
                .inflate(R.layout.item_ipoint_share_view, null);

        ImageView imgIcon = contentLayout.findViewById(R.id.img_icon);
        AlleTextView tvActName = contentLayout.findViewById(R.id.tv_activity_name);
        AlleTextView tvTeachName = contentLayout.findViewById(R.id.tv_teacher_name);

        // The name on the card comes from currentUser when set, and from the account only when
        // currentUser has no "name".
        AccountData userInfo = AccountRepository.getInstance(context).getCity();
        tvActName.setText(title);

        if (IpointHelper.isSchoolMode()) {
            tvTeachName.setText(String.format("%s %s %s",
                    AccountRepository.getInstance(context).getSchoolInfo(context).getClassName(),
                    userInfo.getPosname(),
                    IpointHelper.currentUser.optString("name", userInfo.getName())));
        } else {
            // Role is taken from currentUser first and from the account's role only if none was
            // set; "par" and "std" get a fixed prefix, every other role the position name.
            if (currentUser.optString("role", userInfo.getRole()).equals("par")) {
                tvTeachName.setText(String.format("家長 %s", IpointHelper.currentUser.optString("name", userInfo.getName())));
            } else if (currentUser.optString("role", userInfo.getRole()).equals("std")) {
                tvTeachName.setText(String.format("學生 %s", IpointHelper.currentUser.optString("name", userInfo.getName())));
            } else {
                tvTeachName.setText(String.format("%s %s", userInfo.getPosname(), IpointHelper.currentUser.optString("name", userInfo.getName())));
            }
        }

        // An unknown fromFunction, including "setting", leaves the icon at its layout default.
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
