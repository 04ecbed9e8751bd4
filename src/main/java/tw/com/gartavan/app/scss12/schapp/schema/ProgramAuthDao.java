/*
 * Stores AppPushConfig entities in the PROGRAM_AUTH SQLite table through greenDAO's AbstractDao,
 * keyed by a Long id mapped to the autoincrement _id column. createTable and dropTable manage the
 * schema, the two bindValues overloads write the entity's nine fields into statements, and readKey
 * and the readEntity methods turn cursor rows back into objects. After an insert,
 * updateKeyAfterInsert writes SQLite's row id into the entity so later updates and deletes reach
 * the same row. Column order is shared by createTable, Properties, binding and reading, so a new
 * column must go at the same position in each.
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
import app.model.AppPushConfig;

/**
 * Maps module authorisations (AppPushConfig) to PROGRAM_AUTH.
 */
public class ProgramAuthDao extends AbstractDao<AppPushConfig, Long> {

    public static final String TABLENAME = "PROGRAM_AUTH";

    /**
     * Ordinals must match the column order in createTable, the bind indexes (ordinal plus one)
     * and the cursor offsets in readEntity.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uidno = new Property(1, String.class, "uidno", false, "UIDNO");
        public final static Property Schno = new Property(2, String.class, "schno", false, "SCHNO");
        public final static Property Posid = new Property(3, String.class, "posid", false, "POSID");
        public final static Property Auth = new Property(4, String.class, "auth", false, "AUTH");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        public final static Property Prog_dir = new Property(6, String.class, "prog_dir", false, "PROG_DIR");
        public final static Property Prog_id = new Property(7, String.class, "prog_id", false, "PROG_ID");
        /**
         * Held as a primitive boolean, so unlike the other properties it can never be null and is
         * always bound and always read.
         */
        public final static Property Showpublic = new Property(8, boolean.class, "showpublic", false, "SHOWPUBLIC");
    }


    public ProgramAuthDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS is added only when ifNotExists is true, so repeat calls then leave an
        // existing table alone; with false, a second call on a database that already has
        // PROGRAM_AUTH fails in execSQL.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"PROGRAM_AUTH\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"UIDNO\" TEXT," + // 1: uidno
                "\"SCHNO\" TEXT," + // 2: schno
                "\"POSID\" TEXT," + // 3: posid
                "\"AUTH\" TEXT," + // 4: auth
                "\"NAME\" TEXT," + // 5: name
                "\"PROG_DIR\" TEXT," + // 6: prog_dir
                "\"PROG_ID\" TEXT," + // 7: prog_id
                "\"SHOWPUBLIC\" INTEGER NOT NULL );"); // 8: showpublic
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PROGRAM_AUTH\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, AppPushConfig entity) {
        // The statement is reused, so clearing first makes any field skipped below bind as NULL
        // rather than keep the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 as NULL, which on insert lets SQLite assign the next
            // autoincrement value; each bind index is the Properties ordinal plus one, so Id
            // (ordinal 0) goes to 1.
            stmt.bindLong(1, id);
        }

        String uidno = entity.getUidno();
        if (uidno != null) {
            stmt.bindString(2, uidno);
        }

        String schno = entity.getSchno();
        if (schno != null) {
            stmt.bindString(3, schno);
        }

        String posid = entity.getPosid();
        if (posid != null) {
            stmt.bindString(4, posid);
        }

        String auth = entity.getAuth();
        if (auth != null) {
            stmt.bindString(5, auth);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }

        // getModule supplies the PROG_DIR column at index 7, and readEntity restores it with
        // setModule.
        String progdir = entity.getModule();
        if (progdir != null) {
            stmt.bindString(7, progdir);
        }

        String progid = entity.getProgId();
        if (progid != null) {
            stmt.bindString(8, progid);
        }

        // Always bound, as 1 or 0, which keeps the NOT NULL constraint on SHOWPUBLIC satisfied.
        stmt.bindLong(9, entity.isShowpublic() ? 1L : 0L);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AppPushConfig entity) {
        // Same binding as the SQLiteStatement overload, for greenDAO's DatabaseStatement wrapper;
        // the two must change together or the two paths write different columns.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String uidno = entity.getUidno();
        if (uidno != null) {
            stmt.bindString(2, uidno);
        }

        String schno = entity.getSchno();
        if (schno != null) {
            stmt.bindString(3, schno);
        }

        String posid = entity.getPosid();
        if (posid != null) {
            stmt.bindString(4, posid);
        }

        String auth = entity.getAuth();
        if (auth != null) {
            stmt.bindString(5, auth);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }

        String progdir = entity.getModule();
        if (progdir != null) {
            stmt.bindString(7, progdir);
        }

        String progid = entity.getProgId();
        if (progid != null) {
            stmt.bindString(8, progid);
        }

        stmt.bindLong(9, entity.isShowpublic() ? 1L : 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column: 0 for a plain query, larger
        // when other columns come first in a joined row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public AppPushConfig readEntity(Cursor cursor, int offset) {
        // Each column index is offset plus the Properties ordinal; with offset 3, id is read from
        // column 3 and showpublic from column 11.
        AppPushConfig entity = new AppPushConfig(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // uidno
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // schno
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // posid
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // auth
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // name
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // prog_dir
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // prog_id
                cursor.getShort(offset + 8) != 0 // showpublic
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AppPushConfig entity, int offset) {
        // Overwrites every field in place, setting a field to null when its column is NULL, so no
        // earlier value survives the refresh.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUidno(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSchno(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPosid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAuth(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setModule(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setProgId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setShowpublic(cursor.getShort(offset + 8) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(AppPushConfig entity, long rowId) {
        // rowId is the new row's SQLite rowid, which equals _id here, so an entity inserted with a
        // null id ends up holding the assigned id, say 42.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(AppPushConfig entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AppPushConfig entity) {
        // A null id marks an entity that has no stored row yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
