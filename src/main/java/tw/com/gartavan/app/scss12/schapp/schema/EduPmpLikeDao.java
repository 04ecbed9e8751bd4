/*
 * Persists IdName records in the EDU_PMP_LIKE table, which holds only an auto-assigned _id and a
 * UUID text column. AbstractDao drives all statements, calling bindValues to write and readEntity
 * to read, both following the layout fixed by Properties and createTable.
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
import app.model.IdName;

/**
 * Maps liked items (IdName, the uuid kept in its uuid field) to EDU_PMP_LIKE.
 */
public class EduPmpLikeDao extends AbstractDao<IdName, Long> {

    public static final String TABLENAME = "EDU_PMP_LIKE";

    /**
     * Ordinals must match the column order in createTable, the bind indexes (ordinal plus one)
     * and the cursor offsets in readEntity.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
    }


    public EduPmpLikeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // UUID has no UNIQUE constraint, so the table itself does not reject a repeated uuid; two
        // inserts of one value give two rows with different _id values.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"EDU_PMP_LIKE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"UUID\" TEXT);"); // 1: uuid
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EDU_PMP_LIKE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, IdName entity) {
        // Clearing first keeps a previous entity's uuid from carrying over into this one when its
        // uuid is null.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String uuid = entity.getUuid();
        if (uuid != null) {
            // UUID has ordinal 1, so it binds to parameter 2, because SQLite parameters count from
            // 1.
            stmt.bindString(2, uuid);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, IdName entity) {
        // Mirror of the SQLiteStatement overload for greenDAO's Database wrapper; its indexes must
        // match that overload.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuid);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public IdName readEntity(Cursor cursor, int offset) {
        // With offset 0 the id comes from column 0 and the uuid from column 1; a joined query
        // passes the position where these two columns start instead.
        IdName entity = new IdName(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // uuid
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, IdName entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected final Long updateKeyAfterInsert(IdName entity, long rowId) {
        // Stores the id SQLite assigned, so the same object can later be updated or deleted by
        // key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(IdName entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(IdName entity) {
        // save() inserts when this is false and updates when it is true.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
