/*
 * Stores repair records in the encrypted local database and builds queries over them. saveRecords
 * maps each JSON entry field by field to a MaintainRecord and batch-inserts them, and clear
 * deletes every row. findByNo returns a single record, while the other query methods return a
 * QueryBuilder that the caller still has to run. queryFiltered combines with AND whichever of its
 * four filters are supplied, so with none of them it matches all rows, just like queryAll.
 * getInstance must be called first; it opens the same database file as the other stores.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppLog;
import app.model.DaoMaster;
import app.model.MaintainRecord;
import app.security.CipherHelper;
import app.security.Prefs;
import org.greenrobot.greendao.query.QueryBuilder;
import tw.com.gartavan.app.scss12.schapp.schema.MaintainDao;

/**
 * 報修紀錄本地資料庫存取工具（GreenDAO）。
 * saveRecords() 將 JSON 陣列（每筆含 data_time、handle、no…）映射存入資料庫，
 * queryFiltered() 依 lib_id、狀態、日期、編號條件篩選報修資料。
 */
public class MaintainStore {

    private static MaintainStore instance;
    private final MaintainDao dao;

    private MaintainStore(Context context) {
        Prefs prefs = new Prefs(context);
        // The passphrase is produced through CipherHelper and Prefs exactly as in the other stores
        // that share this database file.
        String passphrase = new CipherHelper(context, prefs).getPassphrase(prefs.getDbKey());
        SchoolDbHelper helper = new SchoolDbHelper(context, "alleEn2.db", null);
        dao = new DaoMaster(helper.getEncryptedWritableDb(passphrase)).newSession().getMaintainDao();
    }

    public static MaintainStore getInstance(Context context) {
        if (instance == null) {
            instance = new MaintainStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * No check is made for rows already stored, so saving the same array twice stores every record
     * twice. To replace the stored set, call clear first.
     */
    public void saveRecords(JSONArray data) throws JSONException {
        List<MaintainRecord> records = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.getJSONObject(i);
            // id is the only required field: getLong throws JSONException when it is missing,
            // which ends the call before the insert, so no part of the batch is written.
            long id = obj.getLong("id");
            String dataTime = (!obj.isNull("data_time")) ? obj.getString("data_time") : "";
            // Numeric fields (teaid1, teaid2, f_id) fall back to -999 when absent or null, and
            // text fields fall back to "".
            int teaid1 = (!obj.isNull("teaid1")) ? obj.getInt("teaid1") : -999;
            String no = (!obj.isNull("no")) ? obj.getString("no") : "";
            String libId = (!obj.isNull("lib_id")) ? obj.getString("lib_id") : "";
            String mod = (!obj.isNull("mod")) ? obj.getString("mod") : "";
            String handle_status = (!obj.isNull("handle")) ? obj.getString("handle") : "";
            String damage = (!obj.isNull("damage")) ? obj.getString("damage") : "";
            String damage_place = (!obj.isNull("damage_place")) ? obj.getString("damage_place") : "";
            String damage_count = (!obj.isNull("damage_count")) ? obj.getString("damage_count") : "";
            String damage_unit = (!obj.isNull("damage_unit")) ? obj.getString("damage_unit") : "";
            int teaid2 = (!obj.isNull("teaid2")) ? obj.getInt("teaid2") : -999;
            String repair_time = (!obj.isNull("repair_time")) ? obj.getString("repair_time") : "";
            String memo = (!obj.isNull("memo")) ? obj.getString("memo") : "";
            long f_id = (!obj.isNull("f_id")) ? obj.getLong("f_id") : -999;
            String source = (!obj.isNull("source")) ? obj.getString("source") : "";
            String money = (!obj.isNull("money")) ? obj.getString("money") : "";
            String ap_unit = (!obj.isNull("ap_unit")) ? obj.getString("ap_unit") : "";
            String ap_name = (!obj.isNull("ap_name")) ? obj.getString("ap_name") : "";
            String fix_name = (!obj.isNull("fix_name")) ? obj.getString("fix_name") : "";
            String fact_name = (!obj.isNull("fact_name")) ? obj.getString("fact_name") : "";
            String fix_time = (!obj.isNull("fix_time")) ? obj.getString("fix_time") : "";
            String area_id = (!obj.isNull("area_id")) ? obj.getString("area_id") : "";
            String ap_mail = (!obj.isNull("ap_mail")) ? obj.getString("ap_mail") : "";
            String file1 = (!obj.isNull("file1")) ? obj.getString("file1") : "";
            String filedir1 = (!obj.isNull("filedir1")) ? obj.getString("filedir1") : "";
            String feel = (!obj.isNull("feel")) ? obj.getString("feel") : "";
            String feel_memo = (!obj.isNull("feel_memo")) ? obj.getString("feel_memo") : "";
            String replier = (!obj.isNull("replier")) ? obj.getString("replier") : "";

            MaintainRecord record = new MaintainRecord(null,
                    id, dataTime, teaid1, no, libId, mod, handle_status,
                    damage, damage_place, damage_count, damage_unit,
                    teaid2, repair_time, memo, f_id, source, money, ap_unit,
                    ap_name, fix_name, fact_name, fix_time, area_id, ap_mail,
                    file1, filedir1, feel, feel_memo, replier);
            records.add(record);
        }
        // Every parsed record is written in a single transaction.
        dao.insertInTx(records);
    }

    public void clear() {
        // Removes every repair record, not only the ones from the last save.
        dao.deleteAll();
    }

    public QueryBuilder<MaintainRecord> queryByApName(String ap_name) {
        QueryBuilder<MaintainRecord> builder = dao.queryBuilder();
        // The builder is returned without being run, so the caller can add ordering or more
        // conditions before calling list().
        builder.where(MaintainDao.Properties.Ap_name.eq(ap_name));
        return builder;
    }

    public MaintainRecord findByNo(String no) {
        QueryBuilder<MaintainRecord> builder = dao.queryBuilder();
        builder.where(MaintainDao.Properties.No.eq(no));
        List<MaintainRecord> list = builder.list();
        // Gives the first match, or null when none exists. No ordering is set, so when several
        // rows share a number the database decides which one comes back.
        return list.size() > 0 ? list.get(0) : null;
    }

    public QueryBuilder<MaintainRecord> queryFiltered(List<String> lib_id,
                                             List<String> status,
                                             String date_choose,
                                             String serial_number) {
        QueryBuilder<MaintainRecord> builder = dao.queryBuilder();

        // A null or empty list means no restriction on lib_id; otherwise the row's lib_id must
        // equal one of the given values.
        if (lib_id != null && lib_id.size() > 0) {
            AppLog.log("INFO", "NONONO = " + lib_id);
            builder.where(MaintainDao.Properties.Lib_id.in(lib_id));
        }

        if (status != null && status.size() > 0) {
            AppLog.log("INFO", "status= " + status);
            // The status values are matched against the handle column, which saveRecords fills
            // from the JSON "handle" field.
            builder.where(MaintainDao.Properties.Handle.in(status));
        }

        if (date_choose != null && date_choose.length() > 0) {
            AppLog.log("INFO", "date_choose= " + date_choose);
            // date_choose 前 8 碼為起日、第 8~16 碼為迄日
            String startDate = date_choose.substring(0, 8) + "0000";
            String endDate = date_choose.substring(8, 16) + "2400";
            builder.where(MaintainDao.Properties.Data_time.between(startDate, endDate));
        }

        if (serial_number != null && serial_number.length() > 0) {
            // A serial number is matched exactly and is combined with the other filters using AND.
            builder.where(MaintainDao.Properties.No.eq(serial_number));
        }
        AppLog.log("INFO", "GOGOGOGO");
        return builder;
    }

    public QueryBuilder<MaintainRecord> queryAll() {
        // Returns a builder with no conditions, which matches every stored repair record.
        return dao.queryBuilder();
    }
}
