/*
 * Stores and queries the lessons a user follows in an encrypted local database, keyed by the
 * user's identity string. The private constructor decrypts the stored database key and opens the
 * DAO once, and getInstance hands out that single store. insertLesson writes one row per call.
 * deleteLesson removes a row only when both the identity and the local id match. The count and
 * lookup methods filter by identity, and getByIdnoAndTable also filters by the lesson's table id.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.database.DatabaseOpenHelper;

import app.lesson.ui.LessonInfo;
import app.model.AccountData;
import app.model.DaoMaster;
import app.model.FollowLessonEntity;
import org.greenrobot.greendao.query.QueryBuilder;
import app.security.CipherHelper;
import app.security.Prefs;
import tw.com.gartavan.app.scss12.schapp.schema.FollowLessonDao;

/**
 * 📚 提供使用者追蹤課程的資料存取封裝（新增/刪除/查詢/統計）。
 */
public class FollowLessonStore {

    private static FollowLessonStore instance;

    /**
     * Bound once in the constructor to an encrypted session; every method reads or writes through
     * it.
     */
    private final FollowLessonDao dao;

    /**
     * 🔧 建構 DAO（以 Context 解密資料庫）。
     */
    private FollowLessonStore(Context applicationContext) {
        Prefs prefs = new Prefs(applicationContext);
        CipherHelper cipherHelper = new CipherHelper(applicationContext, prefs);
        String raw = prefs.getStoredKey();
        // The stored key is encrypted, so it must be decrypted before the database can be opened.
        // The other stores in this package open the same file name with a key obtained the same
        // way.
        String dbKey = cipherHelper.decrypt(raw);
        DatabaseOpenHelper helper = new SchoolDbHelper(applicationContext, "alleEn2.db", null);
        dao = new DaoMaster(helper.getEncryptedWritableDb(dbKey)).newSession().getFollowLessonDao();
    }

    /**
     * 🔒 取得唯一實例。
     */
    public static FollowLessonStore getInstance(Context context) {
        if (instance == null) {
            // The application context is used so the long-lived instance does not keep the
            // caller's context alive.
            instance = new FollowLessonStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * ➕ 將指定課程加入使用者追蹤。
     * @param account 帳號資料（取 identity）
     * @param lesson 課程資訊
     */
    public void insertLesson(AccountData account, LessonInfo lesson)
    {
        // Id is passed as null so the database assigns the local key on insert. No check for an
        // existing follow is made here, so following the same lesson twice adds two rows.
        FollowLessonEntity data = new FollowLessonEntity(null,account.getIdentity(),  lesson.id, lesson.name,lesson.lessonNo,
                lesson.startDate, lesson.endDate, lesson.signStartDate, lesson.signEndDate,
                lesson.lessonState, lesson.signText,lesson.handleName, lesson.handlePeople,
                lesson.place, lesson.number1, lesson.number2, lesson.newHours, lesson.newNo, lesson.lessonType, lesson.lessonType2,
                lesson.area, lesson.course, lesson.domainId, lesson.domainId2, lesson.purpose, lesson.targetUnit, lesson.professorNames,
                lesson.lunch, lesson.food, lesson.schoolType,
                lesson.signState, lesson.signFood);

        dao.insert(data);
    }

    /**
     * ❌ 依 identity 與本地 id 取消追蹤。
     * @param identity 使用者 idno
     * @param localId 本地 FollowLessonEntity id
     */
    public void deleteLesson(String identity,Integer localId)
    {

        QueryBuilder<FollowLessonEntity> q = dao.queryBuilder();
        q.where(FollowLessonDao.Properties.Idno.eq(identity),FollowLessonDao.Properties.Id.eq(localId));
        List<FollowLessonEntity> qs = q.list();
        // If the row with localId belongs to another identity, the query comes back empty and
        // nothing is deleted. For example, identity "A" with localId 5 deletes row 5 only when
        // that row's idno is "A".
        if(qs.size() > 0)
        {
            FollowLessonEntity bak = dao.load(qs.get(0).getId());
            dao.delete(bak);
        }
    }

    /**
     * 🔢 計算指定 identity 追蹤的課程數量。
     * @param identity 使用者 idno
     * @return 追蹤課程數
     */
    public int countByIdno(String identity)
    {
        // Loads every matching row just to count them, and returns 0 when the identity follows
        // nothing.
        return getByIdno(identity).size();
    }

    /**
     * 🔍 依 identity 查詢所有追蹤課程。
     * @param identity 使用者 idno
     * @return 課程清單
     */
    public List<FollowLessonEntity> getByIdno(String identity) {

        QueryBuilder<FollowLessonEntity> q = dao.queryBuilder();
        q.where(FollowLessonDao.Properties.Idno.eq(identity));
        if(q.list() == null) return new ArrayList<>();
        return q.list();
    };

    /**
     * 🔍 依 identity 與課程 tableid 查詢追蹤課程。
     * @param identity 使用者 idno
     * @param id 課程 tableid
     * @return 匹配的課程清單
     */
    public List<FollowLessonEntity> getByIdnoAndTable(String identity,Integer id)
    {
        QueryBuilder<FollowLessonEntity> q = dao.queryBuilder();
        q.where(FollowLessonDao.Properties.Idno.eq(identity),FollowLessonDao.Properties.Tableid.eq(id));
        if(q.list() == null) return new ArrayList<>();
        return q.list();
    }
}
