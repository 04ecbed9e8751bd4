/*
 * Records map searches in an encrypted local table. save turns a search JSON into one new row, and
 * getSearches lists all rows by ascending Id. There is no update, delete or uuid lookup, so each
 * save adds another row.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.json.JSONObject;

import app.model.DaoMaster;
import app.model.MapSearchEntity;
import org.greenrobot.greendao.query.QueryBuilder;
import app.security.CipherHelper;
import app.security.Prefs;
import tw.com.gartavan.app.scss12.schapp.schema.EduMapSearchDao;

/**
 * 📍 提供地圖搜尋紀錄的資料存取封裝（新增/清單）。
 */
public class MapSearchStore {

    private static MapSearchStore instance;

    private final EduMapSearchDao dao;

    /**
     * 🔐 初始化查詢組裝器（依 Id 排序）。
     */
    private QueryBuilder<MapSearchEntity> buildSearchQuery() {
        QueryBuilder<MapSearchEntity> q = dao.queryBuilder();
        // Ordering by Id keeps the returned list stable across calls.
        q.orderAsc(EduMapSearchDao.Properties.Id);
        return q;
    }

    /**
     * 🔧 建構 DAO（以 Context 解密資料庫）。
     */
    private MapSearchStore(Context applicationContext) {
        Prefs prefs = new Prefs(applicationContext);
        CipherHelper cipherHelper = new CipherHelper(applicationContext, prefs);
        String raw = prefs.getStoredKey();
        String dbKey = cipherHelper.decrypt(raw);
        DatabaseOpenHelper helper = new SchoolDbHelper(applicationContext, "alleEn2.db", null);
        // The stored key is decrypted first because the database file is opened encrypted with it.
        dao = new DaoMaster(helper.getEncryptedWritableDb(dbKey)).newSession().getEduMapSearchDao();
    }

    /**
     * 🔒 取得唯一實例。
     */
    public static MapSearchStore getInstance(Context context) {
        if (instance == null) {
            instance = new MapSearchStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * ➕ 新增搜尋紀錄（僅 insert）。
     */
    public void save(JSONObject searchJson, String date) {
        // Missing keys become "" through optString. quantity and type are kept as text and are not
        // parsed.
        String name = searchJson.optString("name");
        String no = searchJson.optString("no");
        String quantity = searchJson.optString("quantity");
        String type = searchJson.optString("type");
        String uuid = searchJson.optString("uuid");
        ArrayList<MapSearchEntity> searchEntities = new ArrayList<>();
        // Id is null so the database assigns it, and the date comes from the parameter rather than
        // from the JSON.
        searchEntities.add(new MapSearchEntity(null,date, name, no, quantity, type, uuid));
        dao.insertInTx(searchEntities);
    };
    /**
     * 📋 取得全部搜尋紀錄。
     * @return 搜尋紀錄列表
     */
    public List<MapSearchEntity> getSearches() {
        QueryBuilder<MapSearchEntity> q = buildSearchQuery();
        return q.list();
    }


}
