/*
 * Opens the app's greenDAO database and decides what happens when its schema version changes.
 * Callers pass a file name. The version upgrade hands the database to MigrationHelper, together
 * with DaoMaster's create and drop routines as callbacks and the DAO classes to migrate.
 */
package app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.database.Database;

import com.github.yuweiguocn.library.greendao.MigrationHelper;

import app.model.DaoMaster;
import tw.com.gartavan.app.scss12.schapp.schema.AbsentDao;
import tw.com.gartavan.app.scss12.schapp.schema.AccountDataDao;
import tw.com.gartavan.app.scss12.schapp.schema.AwrdDao;
import tw.com.gartavan.app.scss12.schapp.schema.BigDataValueDao;
import tw.com.gartavan.app.scss12.schapp.schema.CertSetDao;
import tw.com.gartavan.app.scss12.schapp.schema.Classmgt_favoriteDao;
import tw.com.gartavan.app.scss12.schapp.schema.CourseDao;
import tw.com.gartavan.app.scss12.schapp.schema.EduPmpLikeDao;
import tw.com.gartavan.app.scss12.schapp.schema.FollowLessonDao;
import tw.com.gartavan.app.scss12.schapp.schema.L_InventoryDao;
import tw.com.gartavan.app.scss12.schapp.schema.L_Inventory_OrderDao;
import tw.com.gartavan.app.scss12.schapp.schema.LsnadmDao;
import tw.com.gartavan.app.scss12.schapp.schema.MaintainAnnounceDao;
import tw.com.gartavan.app.scss12.schapp.schema.MaintainDao;
import tw.com.gartavan.app.scss12.schapp.schema.SchoolFavoriteDao;
import tw.com.gartavan.app.scss12.schapp.schema.StdFavoriteDao;
import tw.com.gartavan.app.scss12.schapp.schema.UserCountDao;
import tw.com.gartavan.app.scss12.schapp.schema.UserRoleDataDao;

public class SchoolDbHelper extends DaoMaster.OpenHelper {
    public SchoolDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        // Passes name and cursor factory straight to DaoMaster.OpenHelper; the caches in this
        // package call it with alleEn2.db and a null factory.
        super(context, name, factory);
    }

    /**
     * On any version change, passes the listed DAO classes to MigrationHelper.migrate, together with callbacks
     * that create or drop every table DaoMaster knows. A DAO left off this list is not passed
     * along, so add each new DAO class here as well as to the schema.
     */
    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // Both callbacks forward the flag they receive unchanged, so whether tables are created
        // with IF NOT EXISTS or dropped with IF EXISTS is decided by MigrationHelper, not here.
        MigrationHelper.migrate(db, new MigrationHelper.ReCreateAllTableListener() {
            @Override
            public void onCreateAllTables(Database db, boolean ifNotExists) {
                // Creates the tables for every entity DaoMaster was generated with, not only the
                // classes listed below.
                DaoMaster.createAllTables(db, ifNotExists);
            }

            @Override
            public void onDropAllTables(Database db, boolean ifExists) {
                // Likewise drops every table DaoMaster knows, listed or not.
                DaoMaster.dropAllTables(db, ifExists);
            }
        }, AbsentDao.class, AccountDataDao.class, AwrdDao.class,
                CourseDao.class, FollowLessonDao.class, L_InventoryDao.class, L_Inventory_OrderDao.class,
                LsnadmDao.class, MaintainDao.class, UserRoleDataDao.class,
                BigDataValueDao.class, Classmgt_favoriteDao.class, MaintainAnnounceDao.class, StdFavoriteDao.class, EduPmpLikeDao.class, SchoolFavoriteDao.class, UserCountDao.class,
                CertSetDao.class);
    }
}
