/*
 * Maps WatchSleep objects to the 12-column WATCH_SLEEP table through greenDAO's AbstractDao.
 * createTable and dropTable manage the table. Both bindValues overloads write an entity as
 * statement parameters 1 to 12, with ordinal n at parameter n + 1, and both readEntity overloads
 * read cursor columns offset to offset + 11 back, with ordinal n at offset + n. Six int fields map
 * to NOT NULL INTEGER columns and are always bound, while the id and the five String fields may be
 * NULL and are bound only when set. The key is the record id, which updateKeyAfterInsert fills in
 * after an insert.
 */
package tw.com.gartavan.app.scss12.schapp.schema;

import android.database.Cursor;

import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import app.model.DaoSession;
import app.model.WatchSleep;

public class WatchSleepDao extends AbstractDao<WatchSleep, Long> {

    /**
     * Must equal the quoted table name in createTable and dropTable.
     */
    public static final String TABLENAME = "WATCH_SLEEP";

    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property Stdid = new Property(1, String.class, "stdid", false, "STDID");
        public static final Property Calendar = new Property(2, String.class, "calendar", false, "CALENDAR");
        /**
         * Ordinals 3 to 8 are primitive int fields; their columns are NOT NULL, and they are bound
         * and read without null checks.
         */
        public static final Property LightTime = new Property(3, int.class, "lightTime", false, "LIGHT_TIME");
        public static final Property AwakeTime = new Property(4, int.class, "awakeTime", false, "AWAKE_TIME");
        public static final Property AwakeCount = new Property(5, int.class, "awakeCount", false, "AWAKE_COUNT");
        public static final Property BeginTime = new Property(6, int.class, "beginTime", false, "BEGIN_TIME");
        public static final Property EndTime = new Property(7, int.class, "endTime", false, "END_TIME");
        public static final Property SleepTotalTime = new Property(8, int.class, "sleepTotalTime", false, "SLEEP_TOTAL_TIME");
        /**
         * Each of these three TEXT columns holds one string; this DAO stores and returns that
         * string unchanged without parsing it.
         */
        public static final Property DurationTimeArray = new Property(9, String.class, "durationTimeArray", false, "DURATION_TIME_ARRAY");
        public static final Property SleepStatueArray = new Property(10, String.class, "sleepStatueArray", false, "SLEEP_STATUE_ARRAY");
        public static final Property TimePointArray = new Property(11, String.class, "timePointArray", false, "TIME_POINT_ARRAY");
    }


    public WatchSleepDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Column order must match the ordinals above because readEntity reads by position, not by
        // name: _id at 0, then STDID, CALENDAR, six INTEGER NOT NULL columns, and three TEXT
        // columns ending at position 11.
        db.execSQL("CREATE TABLE " + constraint + "\"WATCH_SLEEP\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"STDID\" TEXT," + // 1: stdid
                "\"CALENDAR\" TEXT," + // 2: calendar
                "\"LIGHT_TIME\" INTEGER NOT NULL ," + // 3: lightTime
                "\"AWAKE_TIME\" INTEGER NOT NULL ," + // 4: awakeTime
                "\"AWAKE_COUNT\" INTEGER NOT NULL ," + // 5: awakeCount
                "\"BEGIN_TIME\" INTEGER NOT NULL ," + // 6: beginTime
                "\"END_TIME\" INTEGER NOT NULL ," + // 7: endTime
                "\"SLEEP_TOTAL_TIME\" INTEGER NOT NULL ," + // 8: sleepTotalTime
                "\"DURATION_TIME_ARRAY\" TEXT," + // 9: durationTimeArray
                "\"SLEEP_STATUE_ARRAY\" TEXT," + // 10: sleepStatueArray
                "\"TIME_POINT_ARRAY\" TEXT);"); // 11: timePointArray
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // Without ifExists, dropping a missing table makes SQLite report an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WATCH_SLEEP\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(android.database.sqlite.SQLiteStatement stmt, WatchSleep entity) {
        // Parameters skipped for a null field would otherwise keep the previous entity's value, so
        // all bindings are cleared before this entity is bound.
        stmt.clearBindings();

        // A null record id leaves parameter 1 NULL, and SQLite picks the id on insert.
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
        // The six int values are bound unconditionally at parameters 4 to 9, so a 0 is stored as
        // 0, not as NULL.
        stmt.bindLong(4, entity.getLightTime());
        stmt.bindLong(5, entity.getAwakeTime());
        stmt.bindLong(6, entity.getAwakeCount());
        stmt.bindLong(7, entity.getBeginTime());
        stmt.bindLong(8, entity.getEndTime());
        stmt.bindLong(9, entity.getSleepTotalTime());

        // The string columns go to parameters 10 to 12 only when non-null, so a missing value is
        // stored as NULL.
        String durationTimeArray = entity.getDurationTimeArray();
        if (durationTimeArray != null) {
            stmt.bindString(10, durationTimeArray);
        }

        String sleepStatueArray = entity.getSleepStatueArray();
        if (sleepStatueArray != null) {
            stmt.bindString(11, sleepStatueArray);
        }

        String timePointArray = entity.getTimePointArray();
        if (timePointArray != null) {
            stmt.bindString(12, timePointArray);
        }
    }

    /**
     * Same bindings as the SQLiteStatement overload; the two must stay identical so either
     * statement type writes the same row.
     */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, WatchSleep entity) {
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
        stmt.bindLong(4, entity.getLightTime());
        stmt.bindLong(5, entity.getAwakeTime());
        stmt.bindLong(6, entity.getAwakeCount());
        stmt.bindLong(7, entity.getBeginTime());
        stmt.bindLong(8, entity.getEndTime());
        stmt.bindLong(9, entity.getSleepTotalTime());

        String durationTimeArray = entity.getDurationTimeArray();
        if (durationTimeArray != null) {
            stmt.bindString(10, durationTimeArray);
        }

        String sleepStatueArray = entity.getSleepStatueArray();
        if (sleepStatueArray != null) {
            stmt.bindString(11, sleepStatueArray);
        }

        String timePointArray = entity.getTimePointArray();
        if (timePointArray != null) {
            stmt.bindString(12, timePointArray);
        }
    }

    /**
     * Returns null both for a null entity and for one never inserted.
     */
    @Override
    public Long getKey(WatchSleep entity) {
        if(entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    /**
     * Needs a non-null entity; true once a record id exists.
     */
    @Override
    public boolean hasKey(WatchSleep entity) {
        return entity.getRecordId() != null;
    }

    /**
     * Returning true tells AbstractDao that stored WatchSleep rows may be updated.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public WatchSleep readEntity(Cursor cursor, int offset) {
        // With offset 0 this reads _id at column 0 and TIME_POINT_ARRAY at column 11; with a
        // larger offset every position shifts by it. getInt without isNull is enough for the six
        // int columns because NOT NULL keeps NULL out of them.
        WatchSleep entity = new WatchSleep(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // stdid
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // calendar
                cursor.getInt(offset + 3), // lightTime
                cursor.getInt(offset + 4), // awakeTime
                cursor.getInt(offset + 5), // awakeCount
                cursor.getInt(offset + 6), // beginTime
                cursor.getInt(offset + 7), // endTime
                cursor.getInt(offset + 8), // sleepTotalTime
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // durationTimeArray
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // sleepStatueArray
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // timePointArray
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, WatchSleep entity, int offset) {
        // Overwrites every field, the record id included, so reading another row into the object
        // changes its key.
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStudentId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCalendar(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLightTime(cursor.getInt(offset + 3));
        entity.setAwakeTime(cursor.getInt(offset + 4));
        entity.setAwakeCount(cursor.getInt(offset + 5));
        entity.setBeginTime(cursor.getInt(offset + 6));
        entity.setEndTime(cursor.getInt(offset + 7));
        entity.setSleepTotalTime(cursor.getInt(offset + 8));
        entity.setDurationTimeArray(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setSleepStatueArray(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setTimePointArray(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
    }

    @Override
    protected final Long updateKeyAfterInsert(WatchSleep entity, long rowId) {
        // Writes the row id SQLite assigned back into the entity and returns it as the key, so
        // hasKey becomes true and later updates target that row.
        entity.setRecordId(rowId);
        return rowId;
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at offset + 0, returning null when it is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

}
