/*
 * Records which schools a user has marked as favourite, one row per uidno and schno pair, in the
 * encrypted local database. toggle looks the pair up with findId, deletes the row when one is
 * found and inserts a new one otherwise. findId and toggle report failures only by printing the
 * stack trace.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.model.DaoMaster;
import app.model.SchoolFavorite;
import app.security.CipherHelper;
import app.security.Prefs;
import org.greenrobot.greendao.query.QueryBuilder;
import tw.com.gartavan.app.scss12.schapp.schema.SchoolFavoriteDao;

/**
 * This class is used for app user school favorite
 */
public class SchoolFavoriteStore {

    // 單例物件
    private static SchoolFavoriteStore instance;

    // DB Attribute
    private final SchoolFavoriteDao dao;

    // DB 建構函式
    private SchoolFavoriteStore(Context context) {
        // 資料庫加密字串
        Prefs prefs = new Prefs(context);
        // The passphrase is produced through CipherHelper and Prefs exactly as in the other stores
        // that share this database file.
        String passphrase = new CipherHelper(context, prefs).getPassphrase(prefs.getDbKey());
        // 初始化 DB 物件
        SchoolDbHelper helper = new SchoolDbHelper(context, "alleEn2.db", null);
        dao = new DaoMaster(helper.getEncryptedWritableDb(passphrase)).newSession().getSchoolFavoriteDao();
    }

    // 單例物件 延遲載入：只有 instance == null 時才才注值
    public static SchoolFavoriteStore getInstance(Context context) {
        if (instance == null) {
            instance = new SchoolFavoriteStore(context.getApplicationContext());
        }
        return instance;
    }

    // 新增
    public void insert(String uidno, String schno) {
        // 建構資料物件
        List<SchoolFavorite> records = new ArrayList<>();
        // The null id leaves the key for the database to assign.
        SchoolFavorite record = new SchoolFavorite(null, uidno, schno);
        // No duplicate check is made here; toggle is the path that avoids storing a pair twice.
        records.add(record);
        // 寫入 DB
        dao.insertInTx(records);
    }
    // 用 uidno & schno 來找到 id (查詢)
    public long findId(String uidno, String schno) {
        try {
            // uidno is matched against the Idno column, and schno against Schno.
            QueryBuilder<SchoolFavorite> builder = dao.queryBuilder();
            // 加入查詢條件： WHERE uidno = ...
            builder.where(SchoolFavoriteDao.Properties.Idno.eq(uidno));
            // 加入查詢條件： WHERE schno = ...
            builder.where(SchoolFavoriteDao.Properties.Schno.eq(schno));
            // 查詢
            if (builder.list() != null && builder.list().size() > 0) {
                // Each call to list() runs the query again, so a pair that is found costs three
                // queries.
                List<SchoolFavorite> list = builder.list();
                // When several rows match, the first one the query returns supplies the id.
                return list.get(0).getId();
            } else {
                // -1 means either that nothing was found or that the query failed; toggle treats
                // both cases as absent.
                return -1;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
    // 依照 id 刪除
    public void deleteById(Long id) {
        dao.deleteByKey(id);
    }
    // 我的最愛 (點下，不存在則新增，存在則刪除)
    public void toggle(String uidno, String schno) {
        try {
            long id = findId(uidno, schno);
            // Given a stored key that is not negative, the first toggle for a pair inserts a row
            // and the second deletes it.
            if (id >= 0) {
                deleteById(id);
            } else {
                insert(uidno, schno);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
