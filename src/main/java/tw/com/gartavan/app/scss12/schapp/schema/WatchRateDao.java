/*
 * Maps WatchRate objects to the WATCH_RATE table through greenDAO's AbstractDao. createTable and
 * dropTable manage a table with an autoincrement id, two nullable TEXT columns and two NOT NULL
 * INTEGER columns. The bindValues overloads write an entity as statement parameters 1 to 5, and
 * the readEntity overloads read cursor columns offset to offset + 4 back. The key is the entity's
 * record id, which getKey, hasKey, updateKeyAfterInsert and readEntity all tie to the _id column.
 */
package tw.com.gartavan.app.scss12.schapp.schema;

import android.database.Cursor;

import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import app.model.DaoSession;
import app.model.WatchRate;

public class WatchRateDao extends AbstractDao<WatchRate, Long> {

    /**
     * Must match the quoted table name in createTable and dropTable.
     */
    public static final String TABLENAME = "WATCH_RATE";

    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property Stdid = new Property(1, String.class, "stdid", false, "STDID");
        public static final Property Calendar = new Property(2, String.class, "calendar", false, "CALENDAR");
        /**
         * time and rate are primitive int, so their columns are NOT NULL and they are always bound
         * and read without a null check.
         */
        public static final Property Time = new Property(3, int.class, "time", false, "TIME");
        public static final Property Rate = new Property(4, int.class, "rate", false, "RATE");
    }


    public WatchRateDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Column order must match the Properties ordinals; TIME and RATE carry NOT NULL because
        // their Java fields cannot hold null.
        db.execSQL("CREATE TABLE " + constraint + "\"WATCH_RATE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"STDID\" TEXT," + // 1: stdid
                "\"CALENDAR\" TEXT," + // 2: calendar
                "\"TIME\" INTEGER NOT NULL ," + // 3: time
                "\"RATE\" INTEGER NOT NULL );"); // 4: rate
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WATCH_RATE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(android.database.sqlite.SQLiteStatement stmt, WatchRate entity) {
        // Clearing first keeps values from an earlier binding out of parameters this entity leaves
        // unbound; a null record id stays NULL, so SQLite assigns one on insert.
        stmt.clearBindings();

        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String stdid = entity.getStudentId();
        if (stdid != null) {
            stmt.bindString(2, stdid);
        }

        String calendar = entity.getCalendar();
        if (calendar != null) {
            stmt.bindString(3, calendar);
        }
        // Bound with no null test because the int getters cannot return null; each int widens to
        // the long that bindLong takes.
        stmt.bindLong(4, entity.getTime());
        stmt.bindLong(5, entity.getRate());
    }

    /**
     * Must bind exactly as the SQLiteStatement overload does, at parameters 1 to 5.
     */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, WatchRate entity) {
        stmt.clearBindings();

        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String stdid = entity.getStudentId();
        if (stdid != null) {
            stmt.bindString(2, stdid);
        }

        String calendar = entity.getCalendar();
        if (calendar != null) {
            stmt.bindString(3, calendar);
        }
        stmt.bindLong(4, entity.getTime());
        stmt.bindLong(5, entity.getRate());
    }

    /**
     * Returns null both for a null entity and for one not yet inserted.
     */
    @Override
    public Long getKey(WatchRate entity) {
        if(entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    /**
     * Needs a non-null entity; true once a record id is set, as after an insert.
     */
    @Override
    public boolean hasKey(WatchRate entity) {
        return entity.getRecordId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public WatchRate readEntity(Cursor cursor, int offset) {
        // Reads columns offset to offset + 4; getInt is used without isNull for time and rate
        // because their NOT NULL columns never hold NULL, while id, stdid and calendar turn SQL
        // NULL into Java null.
        WatchRate entity = new WatchRate(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // stdid
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // calendar
                cursor.getInt(offset + 3), // time
                cursor.getInt(offset + 4) // rate
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, WatchRate entity, int offset) {
        // Overwrites every field, the record id included, so the object takes on the row at
        // offset, key and all.
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStudentId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCalendar(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTime(cursor.getInt(offset + 3));
        entity.setRate(cursor.getInt(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(WatchRate entity, long rowId) {
        // Stores the row id SQLite assigned as the record id, so hasKey becomes true and later
        // updates target that row.
        entity.setRecordId(rowId);
        return rowId;
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

}
