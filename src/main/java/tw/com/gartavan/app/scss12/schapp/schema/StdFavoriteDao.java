/*
 * Converts StdFavorite objects to and from rows of the STD_FAVORITE SQLite table for the
 * AbstractDao base class, which runs the inserts, updates, loads and deletes. createTable and
 * dropTable manage the schema. The bindValues pair copies entity fields into statement parameters
 * on writes, and readKey and the two readEntity methods turn cursor rows back into objects. All of
 * these rely on one column layout shared by the Properties ordinals, the CREATE TABLE order, the
 * bind indexes and the cursor offsets. After an insert, updateKeyAfterInsert stores the new row id
 * in the entity, so getKey and hasKey can find the row later.
 */
package tw.com.gartavan.app.scss12.schapp.schema;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import app.model.DaoSession;
import app.model.StdFavorite;

/**
 * Maps a user's followed students (StdFavorite) to STD_FAVORITE; rows are found by USER_ID and IDNO.
 */
public class StdFavoriteDao extends AbstractDao<StdFavorite, Long> {

    /**
     * Must equal the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "STD_FAVORITE";

    /**
     * Ordinals must match the column order in createTable, the bind indexes (ordinal plus one)
     * and the cursor offsets in readEntity.
     */
    public static class Properties {
        /**
         * This is the only property flagged as the primary key; its column _id is always first,
         * which is why readKey reads offset plus zero.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserID = new Property(1, String.class, "userID", false, "USER_ID");
        public final static Property StdID = new Property(2, String.class, "stdID", false, "STD_ID");
        public final static Property Idno = new Property(3, String.class, "idno", false, "IDNO");
        public final static Property Stdcontent = new Property(4, String.class, "stdcontent", false, "STDCONTENT");
        public final static Property StdSex = new Property(5, String.class, "stdSex", false, "STD_SEX");
        public final static Property Stdapp = new Property(6, String.class, "stdapp", false, "STDAPP");
    }


    public StdFavoriteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS "STD_FAVORITE", so
        // running it when the table already exists does nothing instead of failing. AUTOINCREMENT
        // keeps SQLite from reusing the ids of deleted rows.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"STD_FAVORITE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"USER_ID\" TEXT," + // 1: userID
                "\"STD_ID\" TEXT," + // 2: stdID
                "\"IDNO\" TEXT," + // 3: idno
                "\"STDCONTENT\" TEXT," + // 4: stdcontent
                "\"STD_SEX\" TEXT," + // 5: stdSex
                "\"STDAPP\" TEXT);"); // 6: stdapp
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is absent makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STD_FAVORITE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, StdFavorite entity) {
        // The statement is reused across entities. A null field is skipped below, so clearing
        // first makes it bind as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so SQLite assigns the next row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String userID = entity.getUserId();
        if (userID != null) {
            // Bind indexes are one-based, so each one is the Properties ordinal plus one: userID
            // has ordinal 1 and goes to parameter 2.
            stmt.bindString(2, userID);
        }

        String stdID = entity.getStdId();
        if (stdID != null) {
            stmt.bindString(3, stdID);
        }

        String idno = entity.getIdno();
        if (idno != null) {
            stmt.bindString(4, idno);
        }

        String stdcontent = entity.getStdContent();
        if (stdcontent != null) {
            stmt.bindString(5, stdcontent);
        }

        String stdSex = entity.getStdSex();
        if (stdSex != null) {
            stmt.bindString(6, stdSex);
        }

        String stdapp = entity.getStdApp();
        if (stdapp != null) {
            stmt.bindString(7, stdapp);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, StdFavorite entity) {
        // Makes the same bindings as the SQLiteStatement overload, for greenDAO's Database
        // statement type. The two overloads must be changed together.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String userID = entity.getUserId();
        if (userID != null) {
            stmt.bindString(2, userID);
        }

        String stdID = entity.getStdId();
        if (stdID != null) {
            stmt.bindString(3, stdID);
        }

        String idno = entity.getIdno();
        if (idno != null) {
            stmt.bindString(4, idno);
        }

        String stdcontent = entity.getStdContent();
        if (stdcontent != null) {
            stmt.bindString(5, stdcontent);
        }

        String stdSex = entity.getStdSex();
        if (stdSex != null) {
            stmt.bindString(6, stdSex);
        }

        String stdapp = entity.getStdApp();
        if (stdapp != null) {
            stmt.bindString(7, stdapp);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row. A NULL key yields null
        // rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public StdFavorite readEntity(Cursor cursor, int offset) {
        // Builds a new entity from seven consecutive columns starting at offset. For offset 2, id
        // comes from column 2 and stdapp from column 8. The constructor arguments follow the
        // column order, and every NULL column becomes null.
        StdFavorite entity = new StdFavorite(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userID
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // stdID
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // idno
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // stdcontent
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // stdSex
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // stdapp
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, StdFavorite entity, int offset) {
        // Refills an existing entity in place. Every field is overwritten, so a NULL column clears
        // whatever value the entity held.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStdId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIdno(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStdContent(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setStdSex(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setStdApp(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    @Override
    protected final Long updateKeyAfterInsert(StdFavorite entity, long rowId) {
        // rowId is the id SQLite reported for the inserted row. Writing it back makes getKey and
        // hasKey see the stored key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(StdFavorite entity) {
        // Returns null for a null entity instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(StdFavorite entity) {
        // Calls getId directly, so the entity must not be null. The result is false for an entity
        // with no id yet, such as one built before insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Always true, which tells the base class that these entities may be changed by the DAO,
        // for example by the key write in updateKeyAfterInsert.
        return true;
    }

}
