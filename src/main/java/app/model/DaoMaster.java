/*
 * Ties all thirty-one schema DAOs to one database. The static helpers create or drop each DAO's
 * table, and the constructor registers every DAO class so that its config lands in daoConfigMap.
 * newSession then builds DaoSession objects over that shared map. OpenHelper links this to
 * Android's open cycle and creates all tables once through createAllTables. A DAO added to the
 * schema has to appear in createAllTables, dropAllTables and the constructor alike, or its table
 * or its config will be missing.
 */
package app.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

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
 * Master of the schema in "alleEn2.db": knows every DAO class, creates and drops their tables and
 * hands out sessions (DaoSession) over one Database.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * This value is passed both to the master and to OpenHelper. Android compares it with the
     * version stored in the database file, so raising it makes existing installs run the
     * subclass's onUpgrade while new installs run onCreate.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates the table of every DAO in the schema. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // With ifNotExists true, each statement adds IF NOT EXISTS, so rerunning on a database
        // that already has the tables leaves them alone; with false, creation fails on any table
        // already present. The tables are created one after another with no transaction opened
        // here, so a failure midway leaves the earlier tables in place.
        AbsentDao.createTable(db, ifNotExists);
        AccountDataDao.createTable(db, ifNotExists);
        AwrdDao.createTable(db, ifNotExists);
        BasclsDao.createTable(db, ifNotExists);
        BassemDao.createTable(db, ifNotExists);
        BigDataValueDao.createTable(db, ifNotExists);
        CertSetDao.createTable(db, ifNotExists);
        Classmgt_favoriteDao.createTable(db, ifNotExists);
        CourseDao.createTable(db, ifNotExists);
        EduMapFavoriteDao.createTable(db, ifNotExists);
        EduMapRecordDao.createTable(db, ifNotExists);
        EduMapSearchDao.createTable(db, ifNotExists);
        EduPmpLikeDao.createTable(db, ifNotExists);
        FollowLessonDao.createTable(db, ifNotExists);
        L_InventoryDao.createTable(db, ifNotExists);
        L_Inventory_OrderDao.createTable(db, ifNotExists);
        LsnadmDao.createTable(db, ifNotExists);
        MaintainDao.createTable(db, ifNotExists);
        MaintainAnnounceDao.createTable(db, ifNotExists);
        ProgramAuthDao.createTable(db, ifNotExists);
        SchdeptDao.createTable(db, ifNotExists);
        SchoolFavoriteDao.createTable(db, ifNotExists);
        SchposDao.createTable(db, ifNotExists);
        StdFavoriteDao.createTable(db, ifNotExists);
        StudentDao.createTable(db, ifNotExists);
        TeabasDao.createTable(db, ifNotExists);
        UserCountDao.createTable(db, ifNotExists);
        UserRoleDataDao.createTable(db, ifNotExists);
        WatchRateDao.createTable(db, ifNotExists);
        WatchSleepDao.createTable(db, ifNotExists);
        WatchStepDao.createTable(db, ifNotExists);
    }

    /** Drops the table of every DAO in the schema. */
    public static void dropAllTables(Database db, boolean ifExists) {
        // With ifExists true, each statement adds IF EXISTS, so dropping a table that was never
        // created is not an error. With false, the first missing table throws, and the tables
        // after it in this sequence stay.
        AbsentDao.dropTable(db, ifExists);
        AccountDataDao.dropTable(db, ifExists);
        AwrdDao.dropTable(db, ifExists);
        BasclsDao.dropTable(db, ifExists);
        BassemDao.dropTable(db, ifExists);
        BigDataValueDao.dropTable(db, ifExists);
        CertSetDao.dropTable(db, ifExists);
        Classmgt_favoriteDao.dropTable(db, ifExists);
        CourseDao.dropTable(db, ifExists);
        EduMapFavoriteDao.dropTable(db, ifExists);
        EduMapRecordDao.dropTable(db, ifExists);
        EduMapSearchDao.dropTable(db, ifExists);
        EduPmpLikeDao.dropTable(db, ifExists);
        FollowLessonDao.dropTable(db, ifExists);
        L_InventoryDao.dropTable(db, ifExists);
        L_Inventory_OrderDao.dropTable(db, ifExists);
        LsnadmDao.dropTable(db, ifExists);
        MaintainDao.dropTable(db, ifExists);
        MaintainAnnounceDao.dropTable(db, ifExists);
        ProgramAuthDao.dropTable(db, ifExists);
        SchdeptDao.dropTable(db, ifExists);
        SchoolFavoriteDao.dropTable(db, ifExists);
        SchposDao.dropTable(db, ifExists);
        StdFavoriteDao.dropTable(db, ifExists);
        StudentDao.dropTable(db, ifExists);
        TeabasDao.dropTable(db, ifExists);
        UserCountDao.dropTable(db, ifExists);
        UserRoleDataDao.dropTable(db, ifExists);
        WatchRateDao.dropTable(db, ifExists);
        WatchSleepDao.dropTable(db, ifExists);
        WatchStepDao.dropTable(db, ifExists);
    }

    /** Registers every DAO class; DaoSession reads their configs from daoConfigMap. */
    public DaoMaster(Database db) {
        // super keeps db and the schema version. Each registerDaoClass call then builds a
        // DaoConfig for that DAO class and stores it in daoConfigMap, which every session made
        // later by newSession receives.
        super(db, SCHEMA_VERSION);
        registerDaoClass(AbsentDao.class);
        registerDaoClass(AccountDataDao.class);
        registerDaoClass(AwrdDao.class);
        registerDaoClass(BasclsDao.class);
        registerDaoClass(BassemDao.class);
        registerDaoClass(BigDataValueDao.class);
        registerDaoClass(CertSetDao.class);
        registerDaoClass(Classmgt_favoriteDao.class);
        registerDaoClass(CourseDao.class);
        registerDaoClass(EduMapFavoriteDao.class);
        registerDaoClass(EduMapRecordDao.class);
        registerDaoClass(EduMapSearchDao.class);
        registerDaoClass(EduPmpLikeDao.class);
        registerDaoClass(FollowLessonDao.class);
        registerDaoClass(L_InventoryDao.class);
        registerDaoClass(L_Inventory_OrderDao.class);
        registerDaoClass(LsnadmDao.class);
        registerDaoClass(MaintainDao.class);
        registerDaoClass(MaintainAnnounceDao.class);
        registerDaoClass(ProgramAuthDao.class);
        registerDaoClass(SchdeptDao.class);
        registerDaoClass(SchoolFavoriteDao.class);
        registerDaoClass(SchposDao.class);
        registerDaoClass(StdFavoriteDao.class);
        registerDaoClass(StudentDao.class);
        registerDaoClass(TeabasDao.class);
        registerDaoClass(UserCountDao.class);
        registerDaoClass(UserRoleDataDao.class);
        registerDaoClass(WatchRateDao.class);
        registerDaoClass(WatchSleepDao.class);
        registerDaoClass(WatchStepDao.class);
    }

    /**
     * Uses the Session identity scope: within one DaoSession, loading the same row twice by key
     * yields the same entity object, cached until the session is cleared.
     */
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    /**
     * Lets the caller choose the scope, for example IdentityScopeType.None, which skips the
     * per-session entity cache so that each load builds a fresh object.
     */
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Creates every table when the database file is first created. Subclasses decide what an
     * upgrade does (SchoolDbHelper migrates the tables).
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            // Hands SCHEMA_VERSION to the base helper, which opens the named file and chooses
            // between onCreate and onUpgrade by comparing versions.
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // Runs only when Android creates the database file, so no tables exist yet and false
            // (a plain CREATE TABLE) is enough; an already existing table at this point would make
            // the statement fail.
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }
}
