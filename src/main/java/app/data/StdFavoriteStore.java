/*
 * Stores favourite student entries in the encrypted local database. add inserts one StdFavorite
 * row per call without checking for duplicates. The find methods filter by user id, and optionally
 * also by idno. getAll returns every row ordered by id, and deleteById removes a row by its key.
 * The user id arrives as a String and is parsed to an int before querying; a parse or query
 * failure makes the find methods return null.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.helper.StringUtil;

import app.model.DaoMaster;
import app.model.StdFavorite;
import app.security.CipherHelper;
import app.security.Prefs;
import org.greenrobot.greendao.query.QueryBuilder;
import tw.com.gartavan.app.scss12.schapp.schema.StdFavoriteDao;

/**
 * 此類別用來處理收藏紀錄的儲存、取得
 */
public class StdFavoriteStore {

    // 單例物件
    private static StdFavoriteStore instance;

    // DB Attribute
    private final StdFavoriteDao dao;

    // DB 建構函式
    private StdFavoriteStore(Context context) {
        // 資料庫加密字串
        Prefs prefs = new Prefs(context);
        // The passphrase is produced through CipherHelper and Prefs exactly as in the other stores
        // that share this database file.
        String passphrase = new CipherHelper(context, prefs).getPassphrase(prefs.getDbKey());

        // 初始化 DB 物件
        SchoolDbHelper helper = new SchoolDbHelper(context, "alleEn2.db", null);
        dao = new DaoMaster(helper.getEncryptedWritableDb(passphrase)).newSession().getStdFavoriteDao();
    }

    // 單例物件 延遲載入：只有 instance == null 時才才注值
    public static StdFavoriteStore getInstance(Context context) {
        if (instance == null) {
            instance = new StdFavoriteStore(context.getApplicationContext());
        }
        return instance;
    }

    // 取出原始資料 order by ID
    private QueryBuilder<StdFavorite> queryOrdered() {
        QueryBuilder<StdFavorite> builder = dao.queryBuilder();
        // Rows come back in ascending key order.
        builder.orderAsc(StdFavoriteDao.Properties.Id);
        return builder;
    }

    /********************************************************** UPDATE **********************************************************/
    /**
     * 新增收藏紀錄
     */
    public void add(String userId, String stdId, String idno, String stdContent, String stdSex, String stdApp) {
        // 建構資料物件
        List<StdFavorite> records = new ArrayList<>();
        // The null id leaves the key for the database to assign. Adding the same student twice
        // stores two rows.
        StdFavorite record = new StdFavorite(null, userId, stdId, idno, stdContent, stdSex, stdApp);
        records.add(record);
        // 寫入 DB
        dao.insertInTx(records);
    }

    /********************************************************** SELECT **********************************************************/
    public int count() {
        QueryBuilder<StdFavorite> builder = dao.queryBuilder();
        // Loads every row just to count them, so the cost grows with the number of favourites.
        List<StdFavorite> results = builder.list();
        return results.size();
    }

    // 用給定的 UserID 來搜尋所有收藏
    public List<StdFavorite> findByUserId(String uidno) {
        try {
            // uidno must parse as an int: "0012" gives 12, while "abc" throws
            // NumberFormatException, which the catch turns into null.
            int id = Integer.parseInt(uidno);
            // 搜尋 by UserID
            QueryBuilder<StdFavorite> builder = dao.queryBuilder();
            // 加入查詢條件： WHERE UIDNO = ...
            builder.where(StdFavoriteDao.Properties.UserID.eq(id));
            // 查詢
            if (builder.list() != null && builder.list().size() > 0) {
                // Returns null instead of an empty list when the user has no favourites, so
                // callers must check for null.
                return builder.list();
            }
            return null;
        } catch(Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    // 取得全部收藏 By ID
    public List<StdFavorite> getAll() {
        // Unlike findByUserId, this returns an empty list, not null, when nothing is stored.
        return queryOrdered().list();
    }

    /********************************************************** DELETE **********************************************************/
    /**
     * 用 id 來刪除
     */
    public void deleteById(Long id) {
        // Deleting a key that does not exist leaves the table unchanged.
        dao.deleteByKey(id);
    }

    /**
     * 用 UserID 與 Idno 來尋找資料
     */
    public StdFavorite findByUserAndIdno(String uidno, String idno) {
        try {
            // A blank or null uidno becomes 0, so it searches user id 0 instead of failing. A
            // non-numeric uidno still throws and ends in the catch.
            int id = Integer.parseInt(StringUtil.isBlank(uidno) ? "0" : uidno);
            // 建立資料查詢
            QueryBuilder<StdFavorite> builder = dao.queryBuilder();
            // WHERE user_id = ...
            builder.where(StdFavoriteDao.Properties.UserID.eq(id));
            // AND idno = ...
            builder.where(StdFavoriteDao.Properties.Idno.eq(idno));
            // 執行 SQL 並回傳 Top1 資料，
            if (builder.list() == null || builder.list().size() == 0) {
                // Both conditions must hold; null means no row has this user id and idno together.
                return null;
            }
            // When several rows match, the first one the query returns is given back.
            return builder.list().get(0);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
