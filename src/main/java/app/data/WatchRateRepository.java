package app.data;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import crypto.CipherHelper;
import crypto.Prefs;
import app.model.DaoMaster;
import app.model.WatchRate;
import rc.g_2;
import tw.com.gartavan.app.scss12.schapp.schema.WatchRateDao;

/**
 * 手錶 WatchRate 資料 Repository
 */
public class WatchRateRepository {

    private static WatchRateRepository instance;
    private final WatchRateDao watchRateDao;

    /**
     * On first construction the instance is bound to the application context, so no Activity is
     * retained. Later getInstance calls ignore their context argument.
     */
    private WatchRateRepository(Context context) {
        Prefs prefs = new Prefs(context);
        String rawKey = new CipherHelper(context, prefs)
                .decrypt(prefs.getDbKey());
        org.greenrobot.greendao.database.DatabaseOpenHelper holder =
                new SchoolDbHelper(context, "alleEn2.db", null);
        WatchRateDao db = new DaoMaster(holder.c(rawKey)).newSession().getWatchRateDao();
        // 新資料庫沒有資料時，從舊資料庫 alleEn.db 搬移過來
        if (db.G().m().size() <= 0) {
            SchoolDbHelper holder2 = new SchoolDbHelper(context, "alleEn.db", null);
            WatchRateDao db2 = new DaoMaster(holder2.c(Build.SERIAL)).newSession().getWatchRateDao();
            // The old rows are read into memory before db2.g() is called, and are then copied one
            // by one into the new database.
            List<WatchRate> rates = db2.G().m();
            db2.g();
            for (int i = 0; i < rates.size(); i++) {
                db.t(rates.get(i));
            }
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
        // A single record is wrapped in a list to go through the same DAO call used for batches.
        List<WatchRate> list = new ArrayList<>();
        list.add(new WatchRate(null, stdid, calendar, time, rate));
        watchRateDao.u(list);
    }

    /** 根據學生 ID 查詢所有記錄，依日期排序 */
    public List<WatchRate> getRatesByStdid(String stdid) {
        g_2<WatchRate> qb = watchRateDao.G();
        qb.t(WatchRateDao.Properties.Stdid.b(stdid));
        qb.p(WatchRateDao.Properties.Calendar);
        return qb.m();
    }

    /** 根據學生 ID、日期與時間查詢記錄，找不到時回傳 null */
    public WatchRate findRate(String stdid, String calendar, int time) {
        try {
            g_2<WatchRate> qb = watchRateDao.G();
            qb.t(WatchRateDao.Properties.Stdid.b(stdid));
            qb.t(WatchRateDao.Properties.Calendar.b(calendar));
            qb.t(WatchRateDao.Properties.Time.b(time));
            if (qb.m() != null && qb.m().size() > 0) {
                return qb.m().get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** 更新記錄的 rate */
    public void updateRate(Long id, int rate) {
        g_2<WatchRate> qb = watchRateDao.G();
        qb.t(WatchRateDao.Properties.Id.b(id));
        List<WatchRate> data = qb.m();
        if (data != null && data.size() > 0) {
            WatchRate wr = qb.m().get(0);
            wr.setRate(rate);
            watchRateDao.J(wr);
        }
    }
}
