/*
 * Keeps map place records in their own encrypted table, with the same fields and JSON keys as the
 * favourites store. save builds a new entity from JSON, and saveOrUpdate matches by uuid and
 * refreshes only the date of an existing row. getRecords lists rows by ascending Id, clear empties
 * the table, and toJson maps a row back to JSON. Unlike the favourites store, status here is read
 * from the JSON itself.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.DaoMaster;
import app.model.EduMapRecord;
import org.greenrobot.greendao.query.QueryBuilder;
import app.security.CipherHelper;
import app.security.Prefs;
import tw.com.gartavan.app.scss12.schapp.schema.EduMapRecordDao;

public class MapRecordStore {

    private static MapRecordStore instance;

    /**
     * Bound once in the constructor; all reads, writes and clear go through this table's DAO.
     */
    private final EduMapRecordDao dao;

    /**
     * 🔐 初始化查詢組裝器（依 Id 排序）。
     */
    private QueryBuilder<EduMapRecord> buildRecordQuery() {
        QueryBuilder<EduMapRecord> q = dao.queryBuilder();
        q.orderAsc(EduMapRecordDao.Properties.Id);
        return q;
    }

    /**
     * 🔧 建構 DAO（以 Context 解密資料庫）。
     */
    private MapRecordStore(Context applicationContext) {
        Prefs prefs = new Prefs(applicationContext);
        CipherHelper cipherHelper = new CipherHelper(applicationContext, prefs);
        String raw = prefs.getStoredKey();
        String dbKey = cipherHelper.decrypt(raw);
        // The stored key must be decrypted before this encrypted database file can be opened.
        DatabaseOpenHelper helper = new SchoolDbHelper(applicationContext, "alleEn2.db", null);
        dao = new DaoMaster(helper.getEncryptedWritableDb(dbKey)).newSession().getEduMapRecordDao();
    }

    /**
     * 🔒 取得唯一實例。
     */
    public static MapRecordStore getInstance(Context context) {
        if (instance == null) {
            instance = new MapRecordStore(context.getApplicationContext());
        }
        return instance;
    }
    /**
     * ➕ 新增紀錄（僅 insert）。
     */
    public void save(JSONObject favorite, String date) {
        // Missing string keys become "" through optString, so no text field is stored as null.
        String ccity_id = favorite.optString("ccity_id");
        String ccountry_id = favorite.optString("ccountry_id");
        String con_ip = favorite.optString("con_ip");
        String con_module = favorite.optString("con_module");
        String con_time = favorite.optString("con_time");
        String con_user = favorite.optString("con_user");
        String contact_tel = favorite.optString("contact_tel");
        String croad = favorite.optString("croad");

        // Missing or non-numeric coordinates become NaN through optDouble.
        double latitude = favorite.optDouble("latitude");
        String libno = favorite.optString("libno");
        String libno_sub = favorite.optString("libno_sub");
        double longitude = favorite.optDouble("longitude");
        String name = favorite.optString("name");
        String rec_date = favorite.optString("rec_date");
        String rec_no = favorite.optString("rec_no");
        String sname = favorite.optString("sname");
        // optInt gives 0 when "status" is missing or not a number. A JSON produced by toJson
        // carries "status", so the value survives a round trip through save.
        int status = favorite.optInt("status");
        String uuid = favorite.optString("uuid");
        ArrayList<EduMapRecord> records = new ArrayList<>();
        records.add(new EduMapRecord(null,date, ccity_id, ccountry_id, con_ip, con_module, con_time, con_user, contact_tel, croad,
                latitude,  libno, libno_sub,  longitude,  name,  rec_date,  rec_no,  sname,status,uuid));
        // The single new row is inserted inside a transaction, with Id left null for the database
        // to assign.
        dao.insertInTx(records);
    };

    public void saveOrUpdate(JSONObject record, String date) {
        try {
            QueryBuilder<EduMapRecord> q = dao.queryBuilder();
            // A JSON without "uuid" looks up "", so it matches rows that were saved with an empty
            // uuid.
            q.where(EduMapRecordDao.Properties.Uuid.eq(record.optString("uuid")));
            if(q.list() != null && q.list().size() > 0)
            {
                EduMapRecord existing = q.list().get(0);
                // Only date is refreshed. Status and every other field of the existing row keep
                // their stored values, even when the JSON differs.
                existing.setDate(date);
                dao.update(existing);
            }else
            {
                save(record, date);
            }
        }catch (Exception e)
        {
            // Failures in the lookup, update or insert are printed and swallowed; the caller
            // cannot tell whether a row was written.
            e.printStackTrace();
        }
    };
    public void clear()
    {
        // Removes every row of this record table. Other tables in the same database file are not
        // touched.
        dao.deleteAll();
    }
    /**
     * 📋 取得全部紀錄。
     * @return 紀錄列表
     */
    public List<EduMapRecord> getRecords() {
        QueryBuilder<EduMapRecord> q = buildRecordQuery();
        return q.list();
    }

    /**
     * 🧾 將 EduMapRecord 轉換為 JSON。
     * @param record 實體
     * @return JSON object
     */
    public JSONObject toJson(EduMapRecord record) {
        // Null values remove their key in org.json, and a failing put leaves only the keys written
        // before it.
        JSONObject json = new JSONObject();
        try {
            json.put("date",record.getDate());
            json.put("ccity_id",record.getCcityId());
            json.put("ccountry_id",record.getCcountryId());
            json.put("con_ip",record.getConIp());
            json.put("con_module",record.getConModule());
            json.put("con_time",record.getConTime());
            json.put("con_user",record.getConUser());
            json.put("contact_tel",record.getContactTel());
            json.put("croad",record.getCroad());

            json.put("latitude",record.getLatitude());
            json.put("libno",record.getLibno());
            json.put("libno_sub",record.getLibnoSub());
            json.put("longitude",record.getLongitude());
            json.put("name",record.getName());
            json.put("rec_date",record.getRecDate());
            json.put("rec_no",record.getRecNo());
            json.put("sname",record.getSname());
            json.put("status",record.getStatus());
            json.put("uuid",record.getUuid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    };
}
