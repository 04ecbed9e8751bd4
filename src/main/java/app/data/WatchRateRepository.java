/*
 * Stores per-student watch rate readings, keyed by stdid, calendar and time, in the encrypted
 * alleEn2.db. On first creation, the constructor moves any rows left in the older alleEn.db into
 * the new table, but only if the new table is empty. findRate lets a caller look for an existing
 * reading; updateRate then changes its rate and addRate inserts a new one.
 */
package app.data;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import app.security.CipherHelper;
import app.security.Prefs;
import app.model.DaoMaster;
import app.model.WatchRate;
import org.greenrobot.greendao.query.QueryBuilder;
import tw.com.gartavan.app.scss12.schapp.schema.WatchRateDao;

/**
 * 手錶 WatchRate 資料 Repository
 */
public class WatchRateRepository {

    private static WatchRateRepository instance;
    private final WatchRateDao watchRateDao;

    /**
     * The new database is opened with the key decrypted from Prefs, while the old alleEn.db is
     * opened with Build.SERIAL as its key.
     */
    private WatchRateRepository(Context context) {
        Prefs prefs = new Prefs(context);
        String rawKey = new CipherHelper(context, prefs)
                .decrypt(prefs.getDbKey());
        org.greenrobot.greendao.database.DatabaseOpenHelper holder =
                new SchoolDbHelper(context, "alleEn2.db", null);
        WatchRateDao db = new DaoMaster(holder.getEncryptedWritableDb(rawKey)).newSession().getWatchRateDao();
        // 新資料庫沒有資料時，從舊資料庫 alleEn.db 搬移過來
        if (db.queryBuilder().list().size() <= 0) {
            SchoolDbHelper holder2 = new SchoolDbHelper(context, "alleEn.db", null);
            WatchRateDao db2 = new DaoMaster(holder2.getEncryptedWritableDb(Build.SERIAL)).newSession().getWatchRateDao();
            // The old rows are read into memory before db2.deleteAll() is called, and are then copied one
            // by one into the new database.
            List<WatchRate> rates = db2.queryBuilder().list();
            db2.deleteAll();
            for (int i = 0; i < rates.size(); i++) {
                db.insert(rates.get(i));
            }
            // Only the old database's helper is closed; the new table stays open for the
            // repository's lifetime.
            holder2.close();
        }
        this.watchRateDao = db;
    }

    public static WatchRateRepository getInstance(Context context) {
        if (instance == null) {
            instance = new WatchRateRepository(context.getApplicationContext());
        }
        return instance;
    }

    /** 新增一筆記錄 */
    public void addRate(String stdid, String calendar, int time, int rate) {
        // A single row is wrapped in a list so it can go through insertInTx.
        List<WatchRate> list = new ArrayList<>();
        list.add(new WatchRate(null, stdid, calendar, time, rate));
        watchRateDao.insertInTx(list);
    }

    /** 根據學生 ID 查詢所有記錄，依日期排序 */
    public List<WatchRate> getRatesByStdid(String stdid) {
        QueryBuilder<WatchRate> qb = watchRateDao.queryBuilder();
        qb.where(WatchRateDao.Properties.Stdid.eq(stdid));
        qb.orderAsc(WatchRateDao.Properties.Calendar);
        return qb.list();
    }

    /** 根據學生 ID、日期與時間查詢記錄，找不到時回傳 null */
    public WatchRate findRate(String stdid, String calendar, int time) {
        try {
            QueryBuilder<WatchRate> qb = watchRateDao.queryBuilder();
            // Successive where calls are joined with AND. The first matching row is returned, and
            // any exception during the query also ends in null.
            qb.where(WatchRateDao.Properties.Stdid.eq(stdid));
            qb.where(WatchRateDao.Properties.Calendar.eq(calendar));
            qb.where(WatchRateDao.Properties.Time.eq(time));
            if (qb.list() != null && qb.list().size() > 0) {
                return qb.list().get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** 更新記錄的 rate */
    public void updateRate(Long id, int rate) {
        // The match is on the row key. If no row has that id, nothing is written.
        QueryBuilder<WatchRate> qb = watchRateDao.queryBuilder();
        qb.where(WatchRateDao.Properties.Id.eq(id));
        List<WatchRate> data = qb.list();
        if (data != null && data.size() > 0) {
            WatchRate wr = qb.list().get(0);
            wr.setRate(rate);
            watchRateDao.update(wr);
        }
    }
}
