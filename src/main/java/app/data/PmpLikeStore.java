/*
 * Tracks liked items by uuid in an encrypted local table. addLike calls isLiked before inserting,
 * so likes added through it keep at most one row per uuid. removeLike deletes every row for a
 * uuid, and countLikes and getLikes read the whole table through an unfiltered query.
 */
package app.data;

import android.content.Context;

import java.util.List;

import org.greenrobot.greendao.database.DatabaseOpenHelper;

import app.model.DaoMaster;
import app.model.IdName;
import org.greenrobot.greendao.query.QueryBuilder;
import app.security.CipherHelper;
import app.security.Prefs;
import tw.com.gartavan.app.scss12.schapp.schema.EduPmpLikeDao;

/**
 * ❤️ 按讚資料存取封裝（依 UUID 管理，僅存於本地）。
 */
public class PmpLikeStore {

    private static PmpLikeStore instance;

    private final EduPmpLikeDao dao;

    /**
     * 🔐 取得查詢建構器（預設不設條件）。
     * @return 查詢建構器實例
     */
    private QueryBuilder<IdName> buildLikeQuery() {
        // A fresh builder is returned on each call, so a where condition added by isLiked or
        // removeLike never carries over into another query.
        return dao.queryBuilder();
    }

    /**
     * 🔧 初始化資料庫 DAO（以 Context 解密資料庫）。
     * @param applicationContext App 層級 Context
     */
    private PmpLikeStore(Context applicationContext) {
        Prefs prefs = new Prefs(applicationContext);
        CipherHelper cipherHelper = new CipherHelper(applicationContext, prefs);
        String raw = prefs.getStoredKey();
        String dbKey = cipherHelper.decrypt(raw);
        DatabaseOpenHelper helper = new SchoolDbHelper(applicationContext, "alleEn2.db", null);
        // The stored key must be decrypted before the encrypted database can be opened.
        dao = new DaoMaster(helper.getEncryptedWritableDb(dbKey)).newSession().getEduPmpLikeDao();
    }

    /**
     * 🔒 取得唯一實例。
     */
    public static PmpLikeStore getInstance(Context context) {
        if (instance == null) {
            instance = new PmpLikeStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * ➕ 新增按讚記錄（若已存在則忽略）。
     * @param uuid 項目 UUID
     */
    public void addLike(String uuid) {
        // For example, addLike("x") called twice leaves one row. A later removeLike("x") removes
        // it, and isLiked("x") then returns false.
        if(isLiked(uuid))
        {
            //已經收藏過

            return;
        }
        IdName data = new IdName(null, uuid);
        dao.insert(data);
    }

    /**
     * 🔢 計算目前按讚項目數量。
     * @return 按讚總數
     */
    public int countLikes() {
        QueryBuilder<IdName> q = buildLikeQuery();
        // Loads every row just to count them, and returns 0 for an empty table.
        return q.list().size();
    }

    /**
     * 📥 取得全部按讚記錄清單。
     * @return IdName 陣列
     */
    public List<IdName> getLikes()
    {
        QueryBuilder<IdName> q = buildLikeQuery();
        return q.list();

    }

    /**
     * 🔍 檢查指定 UUID 是否已收藏。
     * @param uuid 項目 UUID
     * @return 存在回傳 true，否則 false
     */
    public boolean isLiked(String uuid) {
        QueryBuilder<IdName> q = buildLikeQuery();
        q.where(EduPmpLikeDao.Properties.Uuid.eq(uuid));
        return q.list().size()>0;
    }

    /**
     * ❌ 刪除指定 UUID 的按讚記錄。
     * @param uuid 項目 UUID
     */
    public void removeLike(String uuid) {
        QueryBuilder<IdName> q = buildLikeQuery();
        q.where(EduPmpLikeDao.Properties.Uuid.eq(uuid));
        List<IdName> r = q.list();
        // Every matching row is deleted, so any duplicate rows for the uuid are removed as well.
        for(int i = 0;i < r.size(); i++)
        {
            IdName d = r.get(i);
            dao.delete(d);
        }
    }
}
