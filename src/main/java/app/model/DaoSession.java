/*
 * Builds one greenDAO session over a Database. The constructor copies each DAO's configuration out
 * of the shared daoConfigMap, gives every copy the requested identity-scope type, builds one DAO
 * per copy with this session as owner, and then registers each DAO under an entity class from this
 * package. The 31 DAOs sit in final fields set once, so a session never swaps a DAO after
 * construction. Twenty-two have typed getters; the other nine have none here and are reached
 * through the base class's lookup by entity class. The copy, construct and register phases have to
 * run in that order.
 */
package app.model;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import tw.com.gartavan.app.scss12.schapp.schema.AbsentDao;
import tw.com.gartavan.app.scss12.schapp.schema.AccountDataDao;
import tw.com.gartavan.app.scss12.schapp.schema.AwrdDao;
import tw.com.gartavan.app.scss12.schapp.schema.BasclsDao;
import tw.com.gartavan.app.scss12.schapp.schema.BassemDao;
import tw.com.gartavan.app.scss12.schapp.schema.BigDataValueDao;
import tw.com.gartavan.app.scss12.schapp.schema.CertSetDao;
import tw.com.gartavan.app.scss12.schapp.schema.Classmgt_favoriteDao;
import tw.com.gartavan.app.scss12.schapp.schema.CourseDao;
import tw.com.gartavan.app.scss12.schapp.schema.EduMapFavoriteDao;
import tw.com.gartavan.app.scss12.schapp.schema.EduMapRecordDao;
import tw.com.gartavan.app.scss12.schapp.schema.EduMapSearchDao;
import tw.com.gartavan.app.scss12.schapp.schema.EduPmpLikeDao;
import tw.com.gartavan.app.scss12.schapp.schema.FollowLessonDao;
import tw.com.gartavan.app.scss12.schapp.schema.L_InventoryDao;
import tw.com.gartavan.app.scss12.schapp.schema.L_Inventory_OrderDao;
import tw.com.gartavan.app.scss12.schapp.schema.LsnadmDao;
import tw.com.gartavan.app.scss12.schapp.schema.MaintainAnnounceDao;
import tw.com.gartavan.app.scss12.schapp.schema.MaintainDao;
import tw.com.gartavan.app.scss12.schapp.schema.ProgramAuthDao;
import tw.com.gartavan.app.scss12.schapp.schema.SchdeptDao;
import tw.com.gartavan.app.scss12.schapp.schema.SchoolFavoriteDao;
import tw.com.gartavan.app.scss12.schapp.schema.SchposDao;
import tw.com.gartavan.app.scss12.schapp.schema.StdFavoriteDao;
import tw.com.gartavan.app.scss12.schapp.schema.StudentDao;
import tw.com.gartavan.app.scss12.schapp.schema.TeabasDao;
import tw.com.gartavan.app.scss12.schapp.schema.UserCountDao;
import tw.com.gartavan.app.scss12.schapp.schema.UserRoleDataDao;
import tw.com.gartavan.app.scss12.schapp.schema.WatchRateDao;
import tw.com.gartavan.app.scss12.schapp.schema.WatchSleepDao;
import tw.com.gartavan.app.scss12.schapp.schema.WatchStepDao;

/**
 * Extends AbstractDaoSession, whose generic insert, load, update and delete methods choose a DAO
 * by looking up the entity object's runtime class in the map that registerDao fills at the end of
 * the constructor.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * One DaoConfig copy per DAO, private to this session; the identity scope set on each copy in
     * the constructor therefore belongs to this session and not to the map the copies came from.
     */
    private final DaoConfig absentDaoClone;
    private final DaoConfig accountDataDaoClone;
    private final DaoConfig awrdDaoClone;
    private final DaoConfig basclsDaoClone;
    private final DaoConfig bassemDaoClone;
    private final DaoConfig bigDataValueDaoClone;
    private final DaoConfig certSetDaoClone;
    private final DaoConfig classmgtFavoriteDaoClone;
    private final DaoConfig courseDaoClone;
    private final DaoConfig eduMapFavoriteDaoClone;
    private final DaoConfig eduMapRecordDaoClone;
    private final DaoConfig eduMapSearchDaoClone;
    private final DaoConfig eduPmpLikeDaoClone;
    private final DaoConfig followLessonDaoClone;
    private final DaoConfig lInventoryDaoClone;
    private final DaoConfig lInventoryOrderDaoClone;
    private final DaoConfig lsnadmDaoClone;
    private final DaoConfig maintainDaoClone;
    private final DaoConfig maintainAnnounceDaoClone;
    private final DaoConfig programAuthDaoClone;
    private final DaoConfig schdeptDaoClone;
    private final DaoConfig schoolFavoriteDaoClone;
    private final DaoConfig schposDaoClone;
    private final DaoConfig stdFavoriteDaoClone;
    private final DaoConfig studentDaoClone;
    private final DaoConfig teabasDaoClone;
    private final DaoConfig userCountDaoClone;
    private final DaoConfig userRoleDataDaoClone;
    private final DaoConfig watchRateDaoClone;
    private final DaoConfig watchSleepDaoClone;
    private final DaoConfig watchStepDaoClone;

    /**
     * Each DAO is built from the config field of the matching name. Nothing checks that pairing,
     * because every DAO constructor here takes a plain DaoConfig and would accept another table's
     * copy without a compile error.
     */
    private final AbsentDao absentDao;
    private final AccountDataDao accountDataDao;
    private final AwrdDao awrdDao;
    private final BasclsDao basclsDao;
    private final BassemDao bassemDao;
    private final BigDataValueDao bigDataValueDao;
    private final CertSetDao certSetDao;
    private final Classmgt_favoriteDao classmgtFavoriteDao;
    private final CourseDao courseDao;
    private final EduMapFavoriteDao eduMapFavoriteDao;
    private final EduMapRecordDao eduMapRecordDao;
    private final EduMapSearchDao eduMapSearchDao;
    private final EduPmpLikeDao eduPmpLikeDao;
    private final FollowLessonDao followLessonDao;
    private final L_InventoryDao lInventoryDao;
    private final L_Inventory_OrderDao lInventoryOrderDao;
    private final LsnadmDao lsnadmDao;
    private final MaintainDao maintainDao;
    private final MaintainAnnounceDao maintainAnnounceDao;
    private final ProgramAuthDao programAuthDao;
    private final SchdeptDao schdeptDao;
    private final SchoolFavoriteDao schoolFavoriteDao;
    private final SchposDao schposDao;
    private final StdFavoriteDao stdFavoriteDao;
    private final StudentDao studentDao;
    private final TeabasDao teabasDao;
    private final UserCountDao userCountDao;
    private final UserRoleDataDao userRoleDataDao;
    private final WatchRateDao watchRateDao;
    private final WatchSleepDao watchSleepDao;
    private final WatchStepDao watchStepDao;

    /**
     * daoConfigMap must hold one entry for each of the 31 DAO classes and is only read here.
     * identityScopeType sets caching for all of them at once: with Session, loading the row with
     * key 5 twice through one DAO returns the same Java object, while with None each load builds a
     * new one. Two sessions made from one map never share those caches.
     */
    public DaoSession(Database db, IdentityScopeType identityScopeType, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig> daoConfigMap) {
        // The base class keeps db and creates the empty entity-to-DAO map that the registerDao
        // calls at the end of this constructor fill; Java requires this call as the first
        // statement in any case.
        super(db);

        // The entry is cloned and the copy is handed to initIdentityScope(). The object in daoConfigMap is never
        // passed to initIdentityScope(), so sessions built from one shared map keep their own setting. All the
        // clone/initIdentityScope pairs that follow work the same way.
        absentDaoClone = daoConfigMap.get(AbsentDao.class).clone();
        // If daoConfigMap had no AbsentDao.class key, get returned null and the clone() on the
        // line above has already thrown NullPointerException. Every later lookup behaves the same
        // way, so one missing entry stops the whole session from being built.
        absentDaoClone.initIdentityScope(identityScopeType);

        accountDataDaoClone = daoConfigMap.get(AccountDataDao.class).clone();
        accountDataDaoClone.initIdentityScope(identityScopeType);

        awrdDaoClone = daoConfigMap.get(AwrdDao.class).clone();
        awrdDaoClone.initIdentityScope(identityScopeType);

        basclsDaoClone = daoConfigMap.get(BasclsDao.class).clone();
        basclsDaoClone.initIdentityScope(identityScopeType);

        bassemDaoClone = daoConfigMap.get(BassemDao.class).clone();
        bassemDaoClone.initIdentityScope(identityScopeType);

        bigDataValueDaoClone = daoConfigMap.get(BigDataValueDao.class).clone();
        bigDataValueDaoClone.initIdentityScope(identityScopeType);

        certSetDaoClone = daoConfigMap.get(CertSetDao.class).clone();
        certSetDaoClone.initIdentityScope(identityScopeType);

        // The key has to be the Classmgt_favoriteDao class object itself, underscore included,
        // because the map is looked up by Class; only the field names here drop the underscore.
        classmgtFavoriteDaoClone = daoConfigMap.get(Classmgt_favoriteDao.class).clone();
        classmgtFavoriteDaoClone.initIdentityScope(identityScopeType);

        courseDaoClone = daoConfigMap.get(CourseDao.class).clone();
        courseDaoClone.initIdentityScope(identityScopeType);

        eduMapFavoriteDaoClone = daoConfigMap.get(EduMapFavoriteDao.class).clone();
        eduMapFavoriteDaoClone.initIdentityScope(identityScopeType);

        eduMapRecordDaoClone = daoConfigMap.get(EduMapRecordDao.class).clone();
        eduMapRecordDaoClone.initIdentityScope(identityScopeType);

        eduMapSearchDaoClone = daoConfigMap.get(EduMapSearchDao.class).clone();
        eduMapSearchDaoClone.initIdentityScope(identityScopeType);

        eduPmpLikeDaoClone = daoConfigMap.get(EduPmpLikeDao.class).clone();
        eduPmpLikeDaoClone.initIdentityScope(identityScopeType);

        followLessonDaoClone = daoConfigMap.get(FollowLessonDao.class).clone();
        followLessonDaoClone.initIdentityScope(identityScopeType);

        // This is L_InventoryDao's own copy. The DAO built from it is the one registered below for
        // LInventory and returned by getLInventoryDao().
        lInventoryDaoClone = daoConfigMap.get(L_InventoryDao.class).clone();
        lInventoryDaoClone.initIdentityScope(identityScopeType);

        lInventoryOrderDaoClone = daoConfigMap.get(L_Inventory_OrderDao.class).clone();
        lInventoryOrderDaoClone.initIdentityScope(identityScopeType);

        lsnadmDaoClone = daoConfigMap.get(LsnadmDao.class).clone();
        lsnadmDaoClone.initIdentityScope(identityScopeType);

        maintainDaoClone = daoConfigMap.get(MaintainDao.class).clone();
        maintainDaoClone.initIdentityScope(identityScopeType);

        maintainAnnounceDaoClone = daoConfigMap.get(MaintainAnnounceDao.class).clone();
        maintainAnnounceDaoClone.initIdentityScope(identityScopeType);

        programAuthDaoClone = daoConfigMap.get(ProgramAuthDao.class).clone();
        programAuthDaoClone.initIdentityScope(identityScopeType);

        schdeptDaoClone = daoConfigMap.get(SchdeptDao.class).clone();
        schdeptDaoClone.initIdentityScope(identityScopeType);

        schoolFavoriteDaoClone = daoConfigMap.get(SchoolFavoriteDao.class).clone();
        schoolFavoriteDaoClone.initIdentityScope(identityScopeType);

        schposDaoClone = daoConfigMap.get(SchposDao.class).clone();
        schposDaoClone.initIdentityScope(identityScopeType);

        stdFavoriteDaoClone = daoConfigMap.get(StdFavoriteDao.class).clone();
        stdFavoriteDaoClone.initIdentityScope(identityScopeType);

        studentDaoClone = daoConfigMap.get(StudentDao.class).clone();
        studentDaoClone.initIdentityScope(identityScopeType);

        teabasDaoClone = daoConfigMap.get(TeabasDao.class).clone();
        teabasDaoClone.initIdentityScope(identityScopeType);

        userCountDaoClone = daoConfigMap.get(UserCountDao.class).clone();
        userCountDaoClone.initIdentityScope(identityScopeType);

        userRoleDataDaoClone = daoConfigMap.get(UserRoleDataDao.class).clone();
        userRoleDataDaoClone.initIdentityScope(identityScopeType);

        watchRateDaoClone = daoConfigMap.get(WatchRateDao.class).clone();
        watchRateDaoClone.initIdentityScope(identityScopeType);

        watchSleepDaoClone = daoConfigMap.get(WatchSleepDao.class).clone();
        watchSleepDaoClone.initIdentityScope(identityScopeType);

        watchStepDaoClone = daoConfigMap.get(WatchStepDao.class).clone();
        watchStepDaoClone.initIdentityScope(identityScopeType);

        // DAOs are constructed only after every copy has been configured. Each constructor
        // receives an already-configured copy plus this session. Moving a constructor above its
        // clone/initIdentityScope pair would pass null, because the final field is not yet assigned.
        absentDao = new AbsentDao(absentDaoClone, this);
        // Each DAO receives this session while the constructor is still running. Anything reached
        // through that reference at this point sees the later DAO fields still null and no entity
        // registered in the base class's map yet.
        accountDataDao = new AccountDataDao(accountDataDaoClone, this);
        awrdDao = new AwrdDao(awrdDaoClone, this);
        basclsDao = new BasclsDao(basclsDaoClone, this);
        bassemDao = new BassemDao(bassemDaoClone, this);
        bigDataValueDao = new BigDataValueDao(bigDataValueDaoClone, this);
        certSetDao = new CertSetDao(certSetDaoClone, this);
        classmgtFavoriteDao = new Classmgt_favoriteDao(classmgtFavoriteDaoClone, this);
        courseDao = new CourseDao(courseDaoClone, this);
        eduMapFavoriteDao = new EduMapFavoriteDao(eduMapFavoriteDaoClone, this);
        eduMapRecordDao = new EduMapRecordDao(eduMapRecordDaoClone, this);
        eduMapSearchDao = new EduMapSearchDao(eduMapSearchDaoClone, this);
        eduPmpLikeDao = new EduPmpLikeDao(eduPmpLikeDaoClone, this);
        followLessonDao = new FollowLessonDao(followLessonDaoClone, this);
        lInventoryDao = new L_InventoryDao(lInventoryDaoClone, this);
        lInventoryOrderDao = new L_Inventory_OrderDao(lInventoryOrderDaoClone, this);
        lsnadmDao = new LsnadmDao(lsnadmDaoClone, this);
        maintainDao = new MaintainDao(maintainDaoClone, this);
        maintainAnnounceDao = new MaintainAnnounceDao(maintainAnnounceDaoClone, this);
        programAuthDao = new ProgramAuthDao(programAuthDaoClone, this);
        schdeptDao = new SchdeptDao(schdeptDaoClone, this);
        schoolFavoriteDao = new SchoolFavoriteDao(schoolFavoriteDaoClone, this);
        schposDao = new SchposDao(schposDaoClone, this);
        stdFavoriteDao = new StdFavoriteDao(stdFavoriteDaoClone, this);
        studentDao = new StudentDao(studentDaoClone, this);
        teabasDao = new TeabasDao(teabasDaoClone, this);
        userCountDao = new UserCountDao(userCountDaoClone, this);
        userRoleDataDao = new UserRoleDataDao(userRoleDataDaoClone, this);
        watchRateDao = new WatchRateDao(watchRateDaoClone, this);
        watchSleepDao = new WatchSleepDao(watchSleepDaoClone, this);
        watchStepDao = new WatchStepDao(watchStepDaoClone, this);

        // These calls must come after the DAO fields are assigned. Before that point the final
        // fields are still null and null would be passed. Each entity class appears once and is
        // paired with exactly one DAO, so adding a table means adding its clone, initIdentityScope, constructor
        // and registerDao lines together.
        registerDao(RecordRef.class, absentDao);
        // Entity names are chosen independently of DAO names; for example, CategorizedRecord goes
        // to AwrdDao and RecordRef goes to AbsentDao just above. The base class matches an
        // object's exact runtime class against these keys, so a subclass or an unregistered class
        // is rejected with an exception instead of being routed to a DAO.
        registerDao(AccountData.class, accountDataDao);
        registerDao(CategorizedRecord.class, awrdDao);
        registerDao(BaseClassInfo.class, basclsDao);
        registerDao(PersonRecord2.class, bassemDao);
        registerDao(SemesterSummary.class, bigDataValueDao);
        registerDao(CertItem.class, certSetDao);
        registerDao(FavoriteItem.class, classmgtFavoriteDao);
        registerDao(CourseEntity.class, courseDao);
        registerDao(EduMapFavorite.class, eduMapFavoriteDao);
        registerDao(EduMapRecord.class, eduMapRecordDao);
        registerDao(MapSearchEntity.class, eduMapSearchDao);
        // EduPmpLikeDao is paired with IdName, the plain id/uuid holder in this package.
        registerDao(IdName.class, eduPmpLikeDao);
        registerDao(FollowLessonEntity.class, followLessonDao);
        // registerDao writes into a map keyed by entity class, so registering one class a second
        // time would replace the earlier DAO without any error. LInventory and, on the next line,
        // LInventoryOrder each appear only once in this list.
        registerDao(LInventory.class, lInventoryDao);
        registerDao(LInventoryOrder.class, lInventoryOrderDao);
        registerDao(LessonEntry.class, lsnadmDao);
        registerDao(MaintainRecord.class, maintainDao);
        registerDao(AnnounceRecord.class, maintainAnnounceDao);
        registerDao(AppPushConfig.class, programAuthDao);
        registerDao(DeptInfo.class, schdeptDao);
        registerDao(SchoolFavorite.class, schoolFavoriteDao);
        registerDao(RoleInfo.class, schposDao);
        registerDao(StdFavorite.class, stdFavoriteDao);
        registerDao(StudentInfo.class, studentDao);
        registerDao(PersonRecord.class, teabasDao);
        registerDao(TitledRecord.class, userCountDao);
        registerDao(SchoolInfo.class, userRoleDataDao);
        registerDao(WatchRate.class, watchRateDao);
        registerDao(WatchSleep.class, watchSleepDao);
        registerDao(WatchStep.class, watchStepDao);
    }

    /**
     * Each getter returns the final field assigned in the constructor, so every call on one
     * session yields the same DAO and, with it, the same identity cache.
     */
    public AbsentDao getAbsentDao() {
        return absentDao;
    }

    public AccountDataDao getAccountDataDao() {
        return accountDataDao;
    }

    /**
     * In the session's class-based routing, AwrdDao serves CategorizedRecord and BigDataValueDao,
     * below, serves SemesterSummary.
     */
    public AwrdDao getAwrdDao() {
        return awrdDao;
    }

    public BigDataValueDao getBigDataValueDao() {
        return bigDataValueDao;
    }

    public CertSetDao getCertSetDao() {
        return certSetDao;
    }

    /**
     * Returns the DAO registered above under FavoriteItem, so the session's generic methods send
     * FavoriteItem objects to this DAO.
     */
    public Classmgt_favoriteDao getClassmgtFavoriteDao() {
        return classmgtFavoriteDao;
    }

    public EduMapFavoriteDao getEduMapFavoriteDao() {
        return eduMapFavoriteDao;
    }

    public EduMapRecordDao getEduMapRecordDao() {
        return eduMapRecordDao;
    }

    public EduMapSearchDao getEduMapSearchDao() {
        return eduMapSearchDao;
    }

    public EduPmpLikeDao getEduPmpLikeDao() {
        return eduPmpLikeDao;
    }

    public FollowLessonDao getFollowLessonDao() {
        return followLessonDao;
    }

    /**
     * Returns the DAO registered for LInventory; its config is the copy cloned from the
     * L_InventoryDao entry of daoConfigMap.
     */
    public L_InventoryDao getLInventoryDao() {
        return lInventoryDao;
    }

    /**
     * Returns the DAO registered for LInventoryOrder, whose id is a primitive long, unlike the
     * Long id in LInventory.
     */
    public L_Inventory_OrderDao getLInventoryOrderDao() {
        return lInventoryOrderDao;
    }

    public MaintainAnnounceDao getMaintainAnnounceDao() {
        return maintainAnnounceDao;
    }

    public MaintainDao getMaintainDao() {
        return maintainDao;
    }

    public SchoolFavoriteDao getSchoolFavoriteDao() {
        return schoolFavoriteDao;
    }

    public StdFavoriteDao getStdFavoriteDao() {
        return stdFavoriteDao;
    }

    /**
     * UserCountDao is registered for TitledRecord and, in the getter below, UserRoleDataDao for
     * SchoolInfo. The getter names follow the DAO classes, not the entities they serve.
     */
    public UserCountDao getUserCountDao() {
        return userCountDao;
    }

    public UserRoleDataDao getUserRoleDataDao() {
        return userRoleDataDao;
    }

    public WatchRateDao getWatchRateDao() {
        return watchRateDao;
    }

    public WatchSleepDao getWatchSleepDao() {
        return watchSleepDao;
    }

    /**
     * The getters end here. The DAOs for BaseClassInfo, PersonRecord2, CourseEntity, LessonEntry,
     * AppPushConfig, DeptInfo, RoleInfo, StudentInfo and PersonRecord are built and registered
     * like the rest but have no getter, so callers reach them through the base class's lookup by
     * entity class.
     */
    public WatchStepDao getWatchStepDao() {
        return watchStepDao;
    }
}
