/*
 * Maps WatchStep objects to rows of the WATCH_STEP SQLite table for greenDAO. The static methods
 * create or drop the 20-column table, the two bindValues methods copy an entity into a prepared
 * statement, and readEntity and readKey rebuild entities or keys from a cursor. All of them rely
 * on one fixed column order, listed in Properties: column position n is statement parameter n+1
 * and cursor column offset+n. The base class calls these hooks during inserts, updates and
 * queries, and after an insert it hands back the new row id through updateKeyAfterInsert.
 */
package tw.com.gartavan.app.scss12.schapp.schema;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import app.model.WatchStep;
import app.model.DaoSession;

public class WatchStepDao extends AbstractDao<WatchStep, Long> {
    /**
     * Same name as the quoted table in createTable and dropTable; those SQL strings spell it out
     * instead of using this constant, so a rename must change all three.
     */
    public static final String TABLENAME = "WATCH_STEP";

    public WatchStepDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists true the SQL becomes CREATE TABLE IF NOT EXISTS "WATCH_STEP" (...), so
     * running it on an existing database does nothing; with false it fails if the table is already
     * there. Every numeric column is NOT NULL to match the primitive int and float fields, while
     * text columns accept NULL.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"WATCH_STEP\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"STDID\" TEXT," +
                "\"CALENDAR\" TEXT," +
                "\"STEP\" INTEGER NOT NULL ," +
                "\"CALORIES\" REAL NOT NULL ," +
                "\"DISTANCE\" REAL NOT NULL ," +
                "\"RUN_STEPS\" INTEGER NOT NULL ," +
                "\"RUN_CALORIES\" REAL NOT NULL ," +
                "\"RUN_DISTANCE\" REAL NOT NULL ," +
                "\"RUN_DURATION_TIME\" INTEGER NOT NULL ," +
                "\"WALK_STEPS\" INTEGER NOT NULL ," +
                "\"WALK_CALORIES\" REAL NOT NULL ," +
                "\"WALK_DISTANCE\" REAL NOT NULL ," +
                "\"WALK_DURATION_TIME\" INTEGER NOT NULL ," +
                "\"STEP_ONE_HOUR_INFO\" TEXT," +
                "\"STEP_RUN_HOUR_INFO\" TEXT," +
                "\"STEP_WALK_HOUR_INFO\" TEXT," +
                "\"HOUR_DETAILS\" TEXT," +
                "\"RUN_HOUR_DETAILS\" TEXT," +
                "\"WALK_HOUR_DETAILS\" TEXT);");
    }

    /**
     * With ifExists false, dropping a missing table raises an SQL error; with true it silently
     * does nothing.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WATCH_STEP\"";
        db.execSQL(sql);
    }

    /**
     * Parameter indexes are column positions plus one: STEP is column 3 and is bound at index 4.
     * The order must match createTable and Properties, or values land in the wrong columns.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, WatchStep entity) {
        // The statement is reused across rows and a null field is written by leaving its slot
        // unbound, so clearing first makes that slot NULL instead of keeping the previous entity's
        // value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves the slot NULL, which on insert lets SQLite pick the AUTOINCREMENT key;
        // updateKeyAfterInsert then stores it on the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String stdid = entity.getStdid();
        if (stdid != null) {
            stmt.bindString(2, stdid);
        }

        String calendar = entity.getCalendar();
        if (calendar != null) {
            stmt.bindString(3, calendar);
        }
        // Numeric fields are primitives and are always bound, so zero is stored as 0, never NULL.
        stmt.bindLong(4, entity.getStep());
        stmt.bindDouble(5, entity.getCalories());
        stmt.bindDouble(6, entity.getDistance());
        stmt.bindLong(7, entity.getRunSteps());
        stmt.bindDouble(8, entity.getRunCalories());
        stmt.bindDouble(9, entity.getRunDistance());
        stmt.bindLong(10, entity.getRunDurationTime());
        stmt.bindLong(11, entity.getWalkSteps());
        stmt.bindDouble(12, entity.getWalkCalories());
        stmt.bindDouble(13, entity.getWalkDistance());
        stmt.bindLong(14, entity.getWalkDurationTime());

        // The six text columns from here on follow the stdid rule: a null field stays unbound and
        // is stored as NULL.
        String StepOneHourInfo = entity.getStepOneHourInfo();
        if (StepOneHourInfo != null) {
            stmt.bindString(15, StepOneHourInfo);
        }

        String StepRunHourInfo = entity.getStepRunHourInfo();
        if (StepRunHourInfo != null) {
            stmt.bindString(16, StepRunHourInfo);
        }

        String StepWalkHourInfo = entity.getStepWalkHourInfo();
        if (StepWalkHourInfo != null) {
            stmt.bindString(17, StepWalkHourInfo);
        }

        String hourDetails = entity.getHourDetails();
        if (hourDetails != null) {
            stmt.bindString(18, hourDetails);
        }

        String runHourDetails = entity.getRunHourDetails();
        if (runHourDetails != null) {
            stmt.bindString(19, runHourDetails);
        }

        String walkHourDetails = entity.getWalkHourDetails();
        if (walkHourDetails != null) {
            stmt.bindString(20, walkHourDetails);
        }

    }

    /**
     * Must stay identical, index by index, to the SQLiteStatement overload, or rows written
     * through the two statement types will differ.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, WatchStep entity) {
        // Same binding as the SQLiteStatement variant, but through the Database abstraction.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String stdid = entity.getStdid();
        if (stdid != null) {
            stmt.bindString(2, stdid);
        }

        String calendar = entity.getCalendar();
        if (calendar != null) {
            stmt.bindString(3, calendar);
        }
        stmt.bindLong(4, entity.getStep());
        stmt.bindDouble(5, entity.getCalories());
        stmt.bindDouble(6, entity.getDistance());
        stmt.bindLong(7, entity.getRunSteps());
        stmt.bindDouble(8, entity.getRunCalories());
        stmt.bindDouble(9, entity.getRunDistance());
        stmt.bindLong(10, entity.getRunDurationTime());
        stmt.bindLong(11, entity.getWalkSteps());
        stmt.bindDouble(12, entity.getWalkCalories());
        stmt.bindDouble(13, entity.getWalkDistance());
        stmt.bindLong(14, entity.getWalkDurationTime());

        String StepOneHourInfo = entity.getStepOneHourInfo();
        if (StepOneHourInfo != null) {
            stmt.bindString(15, StepOneHourInfo);
        }

        String StepRunHourInfo = entity.getStepRunHourInfo();
        if (StepRunHourInfo != null) {
            stmt.bindString(16, StepRunHourInfo);
        }

        String StepWalkHourInfo = entity.getStepWalkHourInfo();
        if (StepWalkHourInfo != null) {
            stmt.bindString(17, StepWalkHourInfo);
        }

        String hourDetails = entity.getHourDetails();
        if (hourDetails != null) {
            stmt.bindString(18, hourDetails);
        }

        String runHourDetails = entity.getRunHourDetails();
        if (runHourDetails != null) {
            stmt.bindString(19, runHourDetails);
        }

        String walkHourDetails = entity.getWalkHourDetails();
        if (walkHourDetails != null) {
            stmt.bindString(20, walkHourDetails);
        }

    }

    /**
     * A null entity gives a null key instead of an exception, and so does an entity not yet
     * inserted, whose id is still null.
     */
    @Override
    public Long getKey(WatchStep entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * True once the entity has an id, whether set by hand or written back by updateKeyAfterInsert.
     */
    @Override
    public boolean hasKey(WatchStep entity) {
        return entity.getId() != null;
    }

    /**
     * Reads twenty consecutive columns starting at offset, so it works for a plain query (offset
     * 0) and for a row where these columns follow others: with offset 3, id comes from column 3
     * and step from column 6. The id and text columns check isNull so NULL becomes null; REAL
     * columns are read with getFloat, at float precision.
     */
    @Override
    public WatchStep readEntity(Cursor cursor, int offset) {
        WatchStep entity = new WatchStep(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // stdid
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // calendar
                cursor.getInt(offset + 3), // step
                cursor.getFloat(offset + 4), // calories
                cursor.getFloat(offset + 5), // distance
                cursor.getInt(offset + 6), // runSteps
                cursor.getFloat(offset + 7), // runCalories
                cursor.getFloat(offset + 8), // runDistance
                cursor.getInt(offset + 9), // runDurationTime
                cursor.getInt(offset + 10), // walkSteps
                cursor.getFloat(offset + 11), // walkCalories
                cursor.getFloat(offset + 12), // walkDistance
                cursor.getInt(offset + 13), // walkDurationTime
                cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // StepOneHourInfo
                cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // StepRunHourInfo
                cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // StepWalkHourInfo
                cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // hourDetails
                cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // runHourDetails
                cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19) // walkHourDetails
        );
        return entity;
    }

    /**
     * Same layout as the constructor form, but overwrites every field of an object already in
     * memory, including setting id to null when that column is NULL.
     */
    @Override
    public void readEntity(Cursor cursor, WatchStep entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStdid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCalendar(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStep(cursor.getInt(offset + 3));
        entity.setCalories(cursor.getFloat(offset + 4));
        entity.setDistance(cursor.getFloat(offset + 5));
        entity.setRunSteps(cursor.getInt(offset + 6));
        entity.setRunCalories(cursor.getFloat(offset + 7));
        entity.setRunDistance(cursor.getFloat(offset + 8));
        entity.setRunDurationTime(cursor.getInt(offset + 9));
        entity.setWalkSteps(cursor.getInt(offset + 10));
        entity.setWalkCalories(cursor.getFloat(offset + 11));
        entity.setWalkDistance(cursor.getFloat(offset + 12));
        entity.setWalkDurationTime(cursor.getInt(offset + 13));
        entity.setStepOneHourInfo(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setStepRunHourInfo(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setStepWalkHourInfo(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setHourDetails(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setRunHourDetails(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setWalkHourDetails(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
    }

    /**
     * Reads only the key column, so a row can be identified without building the whole entity; a
     * NULL _id yields null.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * For an INTEGER PRIMARY KEY column the SQLite row id equals _id, so the row id is stored on
     * the entity and returned as the new key.
     */
    @Override
    protected final Long updateKeyAfterInsert(WatchStep entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * True lets the base class write into the caller's instance, such as the id stored after
     * insert.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * One Property per column, giving ordinal, Java type, field name, primary-key flag and column
     * name. Each ordinal is the column's position in createTable and its cursor offset in
     * readEntity, and one less than its bind index, so all four places change together.
     */
    public static class Properties {
        /**
         * The only entry with the primary-key flag set; its column is _id, matching the table
         * definition.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Stdid = new Property(1, String.class, "stdid", false, "STDID");
        public final static Property Calendar = new Property(2, String.class, "calendar", false, "CALENDAR");
        public final static Property Step = new Property(3, int.class, "step", false, "STEP");
        public final static Property Calories = new Property(4, float.class, "calories", false, "CALORIES");
        public final static Property Distance = new Property(5, float.class, "distance", false, "DISTANCE");
        public final static Property RunSteps = new Property(6, int.class, "runSteps", false, "RUN_STEPS");
        public final static Property RunCalories = new Property(7, float.class, "runCalories", false, "RUN_CALORIES");
        public final static Property RunDistance = new Property(8, float.class, "runDistance", false, "RUN_DISTANCE");
        public final static Property RunDurationTime = new Property(9, int.class, "runDurationTime", false, "RUN_DURATION_TIME");
        public final static Property WalkSteps = new Property(10, int.class, "walkSteps", false, "WALK_STEPS");
        public final static Property WalkCalories = new Property(11, float.class, "walkCalories", false, "WALK_CALORIES");
        public final static Property WalkDistance = new Property(12, float.class, "walkDistance", false, "WALK_DISTANCE");
        public final static Property WalkDurationTime = new Property(13, int.class, "walkDurationTime", false, "WALK_DURATION_TIME");
        public final static Property StepOneHourInfo = new Property(14, String.class, "stepOneHourInfo", false, "STEP_ONE_HOUR_INFO");
        public final static Property StepRunHourInfo = new Property(15, String.class, "stepRunHourInfo", false, "STEP_RUN_HOUR_INFO");
        public final static Property StepWalkHourInfo = new Property(16, String.class, "stepWalkHourInfo", false, "STEP_WALK_HOUR_INFO");

        public final static Property HourDetails = new Property(17, String.class, "hourDetails", false, "HOUR_DETAILS");
        public final static Property RunHourDetails = new Property(18, String.class, "runHourDetails", false, "RUN_HOUR_DETAILS");
        public final static Property WalkHourDetails = new Property(19, String.class, "walkHourDetails", false, "WALK_HOUR_DETAILS");
    }

}
