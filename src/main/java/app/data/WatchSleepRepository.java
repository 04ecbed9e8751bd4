/*
 * Stores one sleep analysis per student and calendar day in the encrypted alleEn2.db. On first
 * creation, the constructor moves any rows from the older alleEn.db into the new table, but only
 * if the new table is empty. Callers use findSleep to check whether a day is already stored, then
 * use updateSleep with that row's id or addSleep to write a new row. The three array values are
 * passed through and stored as the strings they are given.
 */
package app.data;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import app.security.CipherHelper;
import app.security.Prefs;
import app.model.DaoMaster;
import app.model.WatchSleep;
import org.greenrobot.greendao.query.QueryBuilder;
import tw.com.gartavan.app.scss12.schapp.schema.WatchSleepDao;

/**
 * 手錶睡眠分析 Repository
 */
public class WatchSleepRepository {

    private static WatchSleepRepository instance;
    private final WatchSleepDao watchSleepDao;

    /**
     * The new database is opened with the key decrypted from Prefs, while the old alleEn.db is
     * opened with Build.SERIAL as its key.
     */
    private WatchSleepRepository(Context context) {
        Prefs prefs = new Prefs(context);
        String rawKey = new CipherHelper(context, prefs)
                .decrypt(prefs.getDbKey());
        org.greenrobot.greendao.database.DatabaseOpenHelper holder =
                new SchoolDbHelper(context, "alleEn2.db", null);
        WatchSleepDao db = new DaoMaster(holder.getEncryptedWritableDb(rawKey)).newSession().getWatchSleepDao();
        // 新資料庫沒有資料時，從舊資料庫 alleEn.db 搬移過來
        if (db.queryBuilder().list().size() <= 0) {
            SchoolDbHelper holder2 = new SchoolDbHelper(context, "alleEn.db", null);
            WatchSleepDao db2 = new DaoMaster(holder2.getEncryptedWritableDb(Build.SERIAL)).newSession().getWatchSleepDao();
            // The old rows are read into memory before db2.deleteAll() is called, and are then copied one
            // by one into the new database.
            List<WatchSleep> sleeps = db2.queryBuilder().list();
            db2.deleteAll();
            for (int i = 0; i < sleeps.size(); i++) {
                db.insert(sleeps.get(i));
            }
            // Only the old database's helper is closed; the new table stays open for the
            // repository's lifetime.
            holder2.close();
        }
        this.watchSleepDao = db;
    }

    public static WatchSleepRepository getInstance(Context context) {
        if (instance == null) {
            instance = new WatchSleepRepository(context.getApplicationContext());
        }
        return instance;
    }

    /** 新增一筆睡眠記錄 */
    public void addSleep(String stdid, String calendar, int light_time, int awake_time, int awake_count
    , int beging_time, int end_time, int sleep_total_time, String duration_time_array
    , String sleep_statue_array, String time_point_array) {
        // A single row is wrapped in a list so it can go through insertInTx.
        List<WatchSleep> list = new ArrayList<>();
        list.add(new WatchSleep(null, stdid, calendar
                , light_time, awake_time, awake_count
                ,beging_time, end_time, sleep_total_time
                , duration_time_array ,sleep_statue_array ,time_point_array));
        watchSleepDao.insertInTx(list);
    }

    /** 根據學生 ID 查詢睡眠記錄，依日期排序 */
    public List<WatchSleep> getSleepsByStdid(String stdid) {
        QueryBuilder<WatchSleep> qb = watchSleepDao.queryBuilder();
        qb.where(WatchSleepDao.Properties.Stdid.eq(stdid));
        qb.orderAsc(WatchSleepDao.Properties.Calendar);
        return qb.list();
    }

    /** 根據學生 ID 與日期查詢睡眠記錄，找不到時回傳 null */
    public WatchSleep findSleep(String stdid, String calendar) {
        try {
            QueryBuilder<WatchSleep> qb = watchSleepDao.queryBuilder();
            // The two where calls are joined with AND. If several rows share a stdid and calendar,
            // the first one returned wins, and any exception during the query also ends in null.
            qb.where(WatchSleepDao.Properties.Stdid.eq(stdid));
            qb.where(WatchSleepDao.Properties.Calendar.eq(calendar));
            if (qb.list() != null && qb.list().size() > 0) {
                return qb.list().get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** 更新睡眠記錄 */
    public void updateSleep(Long id, int light_time, int awake_time, int awake_count
            , int beging_time, int end_time, int sleep_total_time, String duration_time_array
            , String sleep_statue_array, String time_point_array) {
        // The match is on the row key. If no row has that id, nothing is written.
        QueryBuilder<WatchSleep> qb = watchSleepDao.queryBuilder();
        qb.where(WatchSleepDao.Properties.Id.eq(id));
        List<WatchSleep> data = qb.list();
        if (data != null && data.size() > 0) {
            WatchSleep ws = qb.list().get(0);
            // Every listed field is overwritten, so callers must pass the full set of values and
            // not only the ones that changed.
            ws.setLightTime(light_time);
            ws.setAwakeTime(awake_time);
            ws.setAwakeCount(awake_count);
            ws.setBeginTime(beging_time);
            ws.setEndTime(end_time);
            ws.setSleepTotalTime(sleep_total_time);
            ws.setDurationTimeArray(duration_time_array);
            ws.setSleepStatueArray(sleep_statue_array);
            ws.setTimePointArray(time_point_array);
            watchSleepDao.update(ws);
        }
    }
}
