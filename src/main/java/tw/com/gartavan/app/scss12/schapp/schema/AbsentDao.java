/*
 * A greenDAO data access object that stores RecordRef entities in a table with an autoincrement
 * key and two text columns. createTable and dropTable manage the schema. The bindValues overloads
 * copy an entity's fields into statement parameters, and readKey and the readEntity methods
 * rebuild entities from cursor rows starting at a given column offset. After an insert,
 * updateKeyAfterInsert writes the assigned row id back into the entity, so later updates and
 * deletes find the row by key.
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
import app.model.RecordRef;

/**
 * Maps RecordRef rows to ABSENT: the student number is kept as the stdno and the absence time as
 * the time.
 */
public class AbsentDao extends AbstractDao<RecordRef, Long> {

    /**
     * The SQL below spells out the same table name, so a rename must change both.
     */
    public static final String TABLENAME = "ABSENT";

    /**
     * Ordinals must match the column order in createTable, the bind indexes (ordinal plus one)
     * and the cursor offsets in readEntity.
     */
    public static class Properties {
        /**
         * Id is the only primary-key property (fourth argument true) and maps to SQLite's _id
         * column; the entity exposes it as recordId.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Stdno = new Property(1, String.class, "stdno", false, "STDNO");
        public final static Property Time = new Property(2, String.class, "time", false, "TIME");
    }


    public AbsentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the call leaves an existing table and its rows untouched; with
        // false, execSQL fails if the table already exists.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"ABSENT\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"STDNO\" TEXT," + // 1: stdno
                "\"TIME\" TEXT);"); // 2: time
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ABSENT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, RecordRef entity) {
        // Bindings are cleared first because null fields are skipped below. After clearing, a
        // skipped parameter binds as SQL NULL instead of keeping a value from the previous
        // execution of the same statement.
        stmt.clearBindings();

        Long id = entity.getRecordId();
        if (id != null) {
            // A null recordId leaves parameter 1 as NULL, so SQLite assigns the next _id.
            stmt.bindLong(1, id);
        }

        String stdno = entity.getStdno();
        if (stdno != null) {
            // Parameter indexes are the Property ordinal plus one: stdno (ordinal 1) goes to
            // parameter 2, and time to 3.
            stmt.bindString(2, stdno);
        }

        String time = entity.getTime();
        if (time != null) {
            stmt.bindString(3, time);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, RecordRef entity) {
        // Mirrors the SQLiteStatement overload through greenDAO's DatabaseStatement; both must
        // bind the same indexes under the same null rules.
        stmt.clearBindings();

        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String stdno = entity.getStdno();
        if (stdno != null) {
            stmt.bindString(2, stdno);
        }

        String time = entity.getTime();
        if (time != null) {
            stmt.bindString(3, time);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column, so offset + 0 is _id even when
        // other columns come before it.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public RecordRef readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow the ordinal order; because stdno and time are both Strings,
        // swapping them would compile and silently mix up the data.
        RecordRef entity = new RecordRef(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // stdno
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // time
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, RecordRef entity, int offset) {
        // Overwrites every field of an existing entity, key included. A NULL column sets its field
        // to null rather than keeping the old value.
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStdno(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTime(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(RecordRef entity, long rowId) {
        // rowId is the _id that SQLite assigned to the new row; storing it makes hasKey return
        // true for this entity afterwards.
        entity.setRecordId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(RecordRef entity) {
        // A null entity gives a null key instead of throwing.
        if (entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(RecordRef entity) {
        // Returns false when recordId is null, for example before an insert has written one back.
        return entity.getRecordId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
