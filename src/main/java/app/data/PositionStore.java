/*
 * Holds the job position list in memory. load parses a JSON array into RoleInfo entries and keeps
 * only those whose status is "1". The lookup methods search that static list by position id, by
 * title or by department id. load only appends, so a second load without clear in between lists
 * each position twice.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.RoleInfo;

/**
 * 此類別用來管理職務清單
 */
public class PositionStore {

    // 單例物件
    private static PositionStore instance;

    // 全域職務清單
    private static ArrayList<RoleInfo> positions = new ArrayList<>();

    /**
     * The context is not used; all data lives in the static list.
     */
    private PositionStore(Context context) { }

    // 單例物件 延遲載入：只有 instance == null 時才才注值
    public static PositionStore getInstance(Context context) {
        if (instance == null) {
            instance = new PositionStore(context.getApplicationContext());
        }
        return instance;
    }

    // 使用 pos_id 來搜尋科系代號
    public String getDeptIdByPos(String pos_id) {
        // The first matching pos_id wins, and the result is "" when none matches.
        String result = "";
        for (int i = 0; i < positions.size(); i++) {
            RoleInfo data = positions.get(i);
            if(data.getPosId().equals(pos_id)) {
                result = data.getDeptId();
                break;
            }
        }
        return result;
    }
    // 使用 pos_id 來搜尋職位名稱
    public String getPosName(String pos_id) {
        String name = "";
        for (int i = 0; i < positions.size(); i++) {
            RoleInfo data = positions.get(i);
            // The position name is the entry's title; the result is "" when no pos_id matches.
            if(data.getPosId().equals(pos_id)) {
                name = data.getTitle();
                break;
            }
        }
        return name;
    }
    /**
     * 載入職務清單
     */
    public void load(JSONArray data) throws JSONException {
        // 跑迴圈
        for (int i = 0; i < data.length(); i++) {
            // getJSONObject throws JSONException for an element that is not an object. Entries
            // parsed before it stay in the list, because each one is added as soon as it is
            // parsed.
            JSONObject object = data.getJSONObject(i);
            // Dept ID
            String dept_id = "";
            if (!object.isNull("dept_id")) {
                dept_id = object.getString("dept_id");
            }
            // POS ID
            String pos_id = "";
            if (!object.isNull("pos_id")) {
                pos_id = object.getString("pos_id");
            }
            // POS Name
            String pos_name = "";
            if (!object.isNull("pos_name")) {
                pos_name = object.getString("pos_name");
            }
            // 建立資料
            RoleInfo role = new RoleInfo(null, dept_id, pos_id, pos_name);
            // 資料狀態
            if ("1".equals(object.optString("status"))) {
               // Status is compared as text after optString, so a numeric 1 also passes. A missing
               // status gives "", and the entry is dropped; DeptStore instead treats a missing
               // status as enabled.
               positions.add(role);
            }
        }
    }
    // 清空
    public void clear() {
        // Installs a new empty list; lists returned earlier by getAll keep their old contents.
        PositionStore.positions = new ArrayList<>();
    }
    // 用職位名稱來搜尋
    public RoleInfo findByName(String name) {
        RoleInfo search = null;
        for(int i = 0; i < positions.size(); i++) {
            RoleInfo data = positions.get(i);
            String name_ = data.getTitle();
            // The title is compared without regard to case, and the first match wins. The result
            // is null when none matches.
            if (name_.equalsIgnoreCase(name)) {
                search = data;
                break;
            }
        }
        return search;
    }
    // 取得全部職務
    public List<RoleInfo> getAll() {
        // Returns the live static list, so any change the caller makes alters the store.
        return PositionStore.positions;
    }
    // 用 dept_id 來找到相關職務
    public List<RoleInfo> findByDept(String dept_id) {
        List<RoleInfo> data = new ArrayList<>();
        for(int i = 0; i < positions.size(); i++) {
            RoleInfo role = positions.get(i);
            // Exact match on dept_id. The result is a new list, which is empty when nothing
            // matches.
            if (role.getDeptId().equals(dept_id)) {
                data.add(role);
            }
        }
        return data;
    }
}
