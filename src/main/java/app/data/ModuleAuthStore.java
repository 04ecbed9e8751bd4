/*
 * Keeps an in-memory list of module permission entries. addAuth adds a new AppPushConfig when the
 * JSON object's prog_dir is not yet known; otherwise it overwrites the auth of every entry for
 * that module. Most lookups match module names without regard to case. The list is static, so all
 * callers share it, and only clear empties it. The getInstance overload without arguments takes
 * its context from SchoolApp, so it works where no Context is at hand.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.SchoolApp;
import app.model.AppPushConfig;

/**
 * 此類別用來管理模組與權限
 */
public class ModuleAuthStore {

    // 單例物件
    private static ModuleAuthStore instance;

    /**
     * 全域模組設定清單
     */
    private static ArrayList<AppPushConfig> modules = new ArrayList<>();

    /**
     * The context is not used; all data lives in the static list.
     */
    private ModuleAuthStore(Context context) {}

    /**
     * Shares the same singleton as the Context overload; whichever overload runs first creates it.
     */
    public static ModuleAuthStore getInstance() {
        if (instance == null) {
            instance = new ModuleAuthStore(SchoolApp.getInstance().getAppContext().getApplicationContext());
        }
        return instance;
    }

    // 單例物件 延遲載入：只有 instance == null 時才才注值
    public static ModuleAuthStore getInstance(Context context) {
        if (instance == null) {
            instance = new ModuleAuthStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 新增模組與權限
     */
    public void addAuth(JSONObject d) throws JSONException {
        // 判斷物件內的模組名稱是否重複
        AppPushConfig data = this.findByModule(d.optString("prog_dir"));
        // 不重複時：新增資料
        if (data == null) {
            // 解析 JSON
            String auth = "";
            // Missing or null text fields become "". Note that the duplicate check above used
            // optString, which also yields "" for an absent prog_dir.
            String name = "";
            String dir = "";
            String prog_id = "";
            if (!d.isNull("auth")) {
                auth = d.getString("auth");
            }
            if (!d.isNull("name")) {
                name = d.getString("name");
            }
            if (!d.isNull("prog_dir")) {
                dir = d.getString("prog_dir");
            }
            if (!d.isNull("prog_id")) {
                prog_id = d.getString("prog_id");
            }
            // showpublic is false when the key is absent. When the key is present but its value is
            // not true or false, getBoolean throws JSONException.
            boolean showpublic = d.has("showpublic") && d.getBoolean("showpublic");
            // The three leading text fields are left empty; the parsed values fill the remaining
            // positions.
            AppPushConfig newData = new AppPushConfig(null, "", "", "", auth, name, dir, prog_id, showpublic);
            modules.add(newData);
        } else { // 權限值更新
            // For a module that is already known, only auth changes, and it changes on every entry
            // with that module. A null auth becomes "".
            this.updateAuth(d.optString("prog_dir"), d.isNull("auth") ? "" : d.optString("auth"));
        }
    }
    // 直接加入 AppPushConfig 物件
    public void add(AppPushConfig config) {
        // Appends without the duplicate check that addAuth performs, so one module can end up with
        // several entries.
        modules.add(config);
    }
    // 清空
    public void clear() {
        ModuleAuthStore.modules = new ArrayList<>();
    }
    // 刪除模組
    public void removeByModule(String module) {
        // module must not be null. Unlike the other lookups, this one is case-sensitive, and it
        // removes only the first match.
        for (int i = 0; i < modules.size(); i++) {
            AppPushConfig data = modules.get(i);
            if (module.equals(data.getModule())) {
                modules.remove(i);
                break;
            }
        }
    }
    // 用給定的 module name 來搜尋
    public AppPushConfig findByModule(String module) {
        AppPushConfig data = null;

        for (int i = 0; i < modules.size(); i++) {
            AppPushConfig result = modules.get(i);
            // Every stored entry must have a non-null module, because equalsIgnoreCase is called
            // on it. The result is null when nothing matches.
            if (result.getModule().equalsIgnoreCase(module)) {
                data = result;
                break;
            }
        }

        return data;
    }
    /**
     * 用給定的 uidno & name 來搜尋所有結果
     */
    public JSONArray buildAuthJson(String uidno, String name) {
        List<AppPushConfig> data = new ArrayList<>();

        for (int i = 0; i < modules.size(); i++) {
            AppPushConfig temp = modules.get(i);
            String t_uidno = temp.getUidno();
            String t_name = temp.getName();
            // uidno is compared without regard to case and name exactly; each stored entry needs
            // non-null values for both.
            if (t_uidno.equalsIgnoreCase(uidno) && t_name.equals(name)) {
                data.add(temp);
            }
        }
        // 產生 JSON
        JSONArray json = new JSONArray();
        // Each match becomes {"auth": ..., "module": ...}, keeping the order of the list. A put
        // that fails is logged and skipped.
        for (AppPushConfig d : data) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("auth", d.getAuth());
                obj.put("module", d.getModule());
                json.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }
    // 給予全部的模組資料
    public List<AppPushConfig> getAll() {
        // Returns the live static list itself, so any change the caller makes alters the store.
        // After clear, the returned list keeps its old contents.
        return ModuleAuthStore.modules;
    }
    // 依 module name 搜尋所有結果
    public List<AppPushConfig> findAllByModule(String module) {
        List<AppPushConfig> data = new ArrayList<>();

        for (int i = 0; i < modules.size(); i++) {
            AppPushConfig result = modules.get(i);
            if (result.getModule().equalsIgnoreCase(module)) {
                data.add(result);
            }
        }
        return data;
    }
    // 從記憶體內 依 module name 取得權限值（預設 "0"）
    public String getAuth(String module) {
        // Starts at "0", so an unknown module reads as "0".
        String auth = "0";
        for (int i = 0; i < modules.size(); i++) {
            AppPushConfig data = modules.get(i);
            if (data.getModule().equalsIgnoreCase(module)) {
                auth = data.getAuth();
                break;
            }
        }

        // A matching entry whose auth is null or empty also reads as "0"; for example, an auth of
        // "" gives "0".
        if (auth == null ||  auth.isEmpty()) {
            auth = "0";
        }
        return auth;
    }
    /**
     * 依 module name 更新記憶體內的 auth
     */
    public void updateAuth(String module, String auth) {
        // (1) 要被更新的物件清單
        List<AppPushConfig> data = new ArrayList<>();
        // Matches are gathered first and then all of them are updated, so every entry for the
        // module gets the new auth, not just the first.
        for (int i = 0; i < modules.size(); i++) {
            AppPushConfig temp = modules.get(i);
            String t_module = temp.getModule();
            if (t_module.equalsIgnoreCase(module)) {
                data.add(temp);
            }
        }
        // (2) 更新所有 AppPushConfig 成 auth
        for (int i = 0; i < data.size(); i++) {
            AppPushConfig temp = data.get(i);
            temp.setAuth(auth);
        }
    }
}
