/*
 * Keeps announcements in the encrypted local database. The constructor opens the shared database
 * file with a passphrase obtained through CipherHelper from the stored database key.
 * saveAnnouncements turns each JSON entry into an AnnounceRecord and batch-inserts those whose
 * table_id is not yet stored, using exists for the check. Callers reach the single instance
 * through getInstance before using any other method.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.AnnounceRecord;
import app.model.DaoMaster;
import app.security.CipherHelper;
import app.security.Prefs;
import org.greenrobot.greendao.query.QueryBuilder;
import tw.com.gartavan.app.scss12.schapp.schema.MaintainAnnounceDao;

/**
 * 公告本地資料庫存取工具（GreenDAO）。
 * saveAnnouncements() 將 JSON 陣列中每筆公告轉為 AnnounceRecord 存入資料庫，
 * 並以 table_id 去重；exists() 依 table_id 查詢。
 */
public class AnnounceStore {

    private static AnnounceStore instance;
    private final MaintainAnnounceDao dao;

    private AnnounceStore(Context context) {
        Prefs prefs = new Prefs(context);
        // The passphrase is produced the same way in every store that opens this database file, so
        // they can all read the same encrypted data.
        String passphrase = new CipherHelper(context, prefs).getPassphrase(prefs.getDbKey());
        SchoolDbHelper helper = new SchoolDbHelper(context, "alleEn2.db", null);
        dao = new DaoMaster(helper.getEncryptedWritableDb(passphrase)).newSession().getMaintainAnnounceDao();
    }

    public static AnnounceStore getInstance(Context context) {
        if (instance == null) {
            // The application context is passed instead of the caller's context, so the long-lived
            // singleton holds no reference to a short-lived component.
            instance = new AnnounceStore(context.getApplicationContext());
        }
        return instance;
    }

    public void saveAnnouncements(JSONArray data) {
        try {
            List<AnnounceRecord> records = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                int table_id = obj.optInt("id");
                // Entries already in the database are skipped, and so is id 0, which optInt also
                // returns when "id" is missing or not numeric. Two entries with the same id in one
                // array are both kept, because exists only sees rows that were inserted before
                // this call.
                if (exists(table_id) || table_id == 0) continue;

                String title = obj.optString("title");
                String content = obj.optString("content");
                String sdate = obj.optString("sdate");
                String edate = obj.optString("edate");
                String block_sdate = obj.optString("block_sdate");
                String block_edate = obj.optString("block_edate");

                AnnounceRecord record = new AnnounceRecord(null, table_id, title, content,
                        sdate, edate, block_sdate, block_edate);
                records.add(record);
            }
            // All records go in one transaction. If any earlier step throws, for example because
            // an element is not an object, the catch below is reached first and nothing from this
            // call is stored.
            dao.insertInTx(records);
        } catch (Exception ex) {
            // 忽略例外
        }
    }

    public boolean exists(Integer id) {
        QueryBuilder<AnnounceRecord> builder = dao.queryBuilder();
        builder.where(MaintainAnnounceDao.Properties.Table_id.eq(id));
        List<AnnounceRecord> list = builder.list();
        // True when at least one row matches; for example, after saving {"id":42}, exists(42) is
        // true.
        return list.size() > 0;
    }
}
