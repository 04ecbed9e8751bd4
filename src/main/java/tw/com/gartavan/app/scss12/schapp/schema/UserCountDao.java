/*
 * Maps TitledRecord entities to rows of the USER_COUNT table for greenDAO, with an autoincrement
 * _id and a nullable TEXT DATE column. Writing binds id and date at indexes 1 and 2; reading takes
 * them from the cursor at offset and offset + 1. The record id is the key: it is filled from the
 * new row id after an insert, and a record without it counts as not yet stored.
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
import app.model.TitledRecord;

/**
 * Maps the dates on which the app was used (TitledRecord, the date kept in its date field) to USER_COUNT.
 */
public class UserCountDao extends AbstractDao<TitledRecord, Long> {

    /**
     * createTable and dropTable spell the same name out in quoted SQL, so a rename has to change
     * all three places.
     */
    public static final String TABLENAME = "USER_COUNT";

    /**
     * Ordinals must match the column order in createTable, the bind indexes (ordinal plus one)
     * and the cursor offsets in readEntity.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Date = new Property(1, String.class, "date", false, "DATE");
    }


    public UserCountDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, IF NOT EXISTS lets the call run against a database that already
        // has the table without failing; AUTOINCREMENT makes SQLite never reuse the id of a
        // deleted row.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"USER_COUNT\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DATE\" TEXT);"); // 1: date
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_COUNT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TitledRecord entity) {
        // The statement is reused from entity to entity, so old bindings are cleared first; a null
        // field is then simply left unbound and written as NULL, not as the previous entity's
        // value.
        stmt.clearBindings();

        Long id = entity.getRecordId();
        if (id != null) {
            // A null id stays unbound, so on insert SQLite chooses the next row id itself.
            stmt.bindLong(1, id);
        }

        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(2, date);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TitledRecord entity) {
        stmt.clearBindings();

        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(2, date);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row; the key is the first of
        // them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TitledRecord readEntity(Cursor cursor, int offset) {
        TitledRecord entity = new TitledRecord(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // date
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TitledRecord entity, int offset) {
        // Refreshes an existing instance in place, using the same column order as the
        // constructor-based readEntity.
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDate(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected final Long updateKeyAfterInsert(TitledRecord entity, long rowId) {
        // The row id SQLite gave the insert is written back into the entity, so later updates and
        // deletes of that object find its row.
        entity.setRecordId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TitledRecord entity) {
        // A null entity yields a null key rather than an exception.
        if (entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TitledRecord entity) {
        return entity.getRecordId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets greenDAO write changes to a loaded entity back to its existing row.
        return true;
    }

}
