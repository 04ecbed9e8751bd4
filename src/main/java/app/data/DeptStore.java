/*
 * Holds the department list in memory. load parses a JSON array into DeptInfo entries tagged with
 * the given uidno, appends them to a static list and re-sorts the whole list by department id.
 * getDeptName and getEnabled read from that list, and clear replaces it with an empty one. Because
 * the list is static, every caller shares it, and it keeps its contents until clear runs.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.DeptInfo;

/**
 * This class is used for department list
 */
public class DeptStore {

    // 單例物件
    private static DeptStore instance;

    /**
     * 全域部門清單
     */
    private static ArrayList<DeptInfo> depts = new ArrayList<>();

    /**
     * The context is not used and no state is kept per instance; all data lives in the static
     * list.
     */
    private DeptStore(Context context){ }

    // 單例物件 延遲載入：只有 instance == null 時才才注值
    public static DeptStore getInstance(Context context) {
        if (instance == null) {
            instance = new DeptStore(context.getApplicationContext());
        }
        return instance;
    }

    public void load(JSONArray data, String uidno) throws JSONException {
        // (1) 資料迴圈
        for (int i = 0; i < data.length(); i++) {
            // 解析 JSON 欄位
            JSONObject departmentData = data.getJSONObject(i);
            // Missing or null fields fall back to an empty string, and status falls back to "1",
            // so an entry without a status counts as enabled.
            String dept_id = "";
            String dept_name = "";
            String status = "1";
            if (!departmentData.isNull("dept_id")) {
                dept_id = departmentData.getString("dept_id");
            }
            if (!departmentData.isNull("dept_name")) {
                dept_name = departmentData.getString("dept_name");
            }
            if (!departmentData.isNull("status")) {
                status = departmentData.getString("status");
            }
            // (2)  儲存資料
            DeptInfo result = new DeptInfo(null, dept_id, dept_name, uidno, status);
            // Entries are appended without checking what is already there, so calling load twice
            // without clear lists each department twice.
            depts.add(result);
        }

        // (3)  排序
        Collections.sort(this.depts, new Comparator<DeptInfo>() {
            @Override
            public int compare(DeptInfo t0, DeptInfo t1) {
                // The comparison is on the id as text, so "10" sorts before "9". An entry whose id
                // is missing sorts first, because its id is the empty string.
                return t0.getDeptId().compareTo(t1.getDeptId());
            }
        });
    }
    // 清理目前的記憶體
    public void clear() {
        DeptStore.depts = new ArrayList<>();
    }

    /*********************************************************** 以下為 Privode Method (公開函式） *****************************************************************/
    /**
     * 取得部門名稱
     */
    public String getDeptName(String dept) {
        String result = "";
        for (int i = 0; i < depts.size(); i++) {
            DeptInfo data = depts.get(i);
            String deptString = data.getDeptId();
            // dept must not be null, because equals is called on it. The first matching id wins,
            // and the result is "" when nothing matches.
            if (dept.equals(deptString)) {
                result = data.getName();
                break;
            }
        }
        return result;
    }

    public List<DeptInfo> getEnabled() {
        ArrayList<DeptInfo> result = new ArrayList<>();
        for (int i = 0; i < depts.size(); i++) {
            DeptInfo data = depts.get(i);
            String status = data.getStatus();
            // Only a status of exactly "1" counts as enabled. The result is a new list, so
            // changing it leaves the store untouched.
            if (status.equals("1")) { result.add(data); }
        }
        return result;
    }
}
