/*
 * Records distinct date strings in the encrypted alleEn2.db through a single lazily built
 * UserCountDao, and reports how many are stored or whether one is present. Opening follows the
 * same steps as the other caches: the Prefs key is decrypted and the file is opened through
 * SchoolDbHelper.
 */
package app.data;

import android.content.Context;

import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.query.QueryBuilder;

import app.model.DaoMaster;
import app.model.TitledRecord;
import tw.com.gartavan.app.scss12.schapp.schema.UserCountDao;
import app.security.CipherHelper;
import app.security.Prefs;

public class UserCountCache {
    private static UserCountCache instance;

    private final UserCountDao userCountDao;

    private UserCountCache(Context appContext) {
        Prefs prefs = new Prefs(appContext);
        CipherHelper cipherHelper = new CipherHelper(appContext, prefs);

        String storedKey = prefs.getKey();

        String passwd = cipherHelper.decrypt(storedKey);

        DatabaseOpenHelper helper = new SchoolDbHelper(appContext, "alleEn2.db", null);
        DaoMaster master = new DaoMaster(helper.getEncryptedWritableDb(passwd));

        userCountDao = master.newSession().getUserCountDao();
    }

    public static UserCountCache getInstance(Context appContext) {

        if (instance == null) {
            instance = new UserCountCache(appContext.getApplicationContext());
        }
        return instance;
    }

    private QueryBuilder<TitledRecord> queryAll() {
        return userCountDao.queryBuilder();
    }

    public void recordDate(String date) {

        // Checking first keeps one row per exact date string. Recording the same date twice leaves
        // count() unchanged, while differently formatted dates count separately.
        if (!hasDate(date)) {
            TitledRecord record = new TitledRecord(null, date);
            userCountDao.insert(record);
        }
    }

    public int count() {
        return queryAll().list().size();
    }

    public boolean hasDate(String date) {
        QueryBuilder<TitledRecord> hasDateSql = queryAll();
        hasDateSql.where(UserCountDao.Properties.Date.eq(date));
        // Fetches every matching row rather than stopping at the first.
        return hasDateSql.list().size() > 0;
    }
}
