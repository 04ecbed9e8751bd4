/*
 * Maps LessonEntry objects to rows of the LSNADM SQLite table through greenDAO's AbstractDao,
 * which calls the hooks defined here. createTable and dropTable manage the schema, the two
 * bindValues overloads copy an entity's 28 fields into a prepared statement, and readEntity and
 * readKey turn cursor rows back into entities. The key is the Long _id column. An entity without
 * an id is written with a NULL key so SQLite assigns one, and updateKeyAfterInsert puts that row
 * id back on the entity so getKey and hasKey see it. Booleans travel as 0/1 integers, and a Java
 * null stands for SQL NULL in both directions.
 */
package tw.com.gartavan.app.scss12.schapp.schema;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;

import org.greenrobot.greendao.database.DatabaseStatement;

import app.model.DaoSession;
import app.model.LessonEntry;

/**
 * The generic arguments fix the entity type to LessonEntry and the key type to Long, so every key
 * handed to or returned by the base class's load, delete and update methods is the value of the
 * _id column.
 */
public class LsnadmDao extends AbstractDao<LessonEntry, Long> {

    /**
     * The column list in createTable, the Properties ordinals, the binding indexes and the cursor
     * offsets in readEntity must all keep the same order; changing one without the others shifts every
     * later value into the wrong field.
     */
    public static final String TABLENAME = "LSNADM";

    /**
     * Properties of entity LessonEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties{
        /**
         * The only property flagged as primary key (the fourth argument is true). It maps to the
         * column "_id" rather than "ID", the name Android cursor adapters look for, so queries on
         * this table can feed such adapters directly.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Checks = new Property(1, String.class, "checks", false, "CHECKS");
        public final static Property Clsname = new Property(2, String.class, "clsname", false, "CLSNAME");
        public final static Property Clsno = new Property(3, String.class, "clsno", false, "CLSNO");
        public final static Property Lesson = new Property(4, String.class, "lesson", false, "LESSON");
        public final static Property Lesson_desc = new Property(5, String.class, "lesson_desc", false, "LESSON_DESC");
        public final static Property Lib = new Property(6, String.class, "lib", false, "LIB");
        public final static Property Lsn_date = new Property(7, String.class, "lsn_date", false, "LSN_DATE");
        /**
         * Declared Boolean but stored in an INTEGER column. bindValues writes 1 or 0 and the
         * readers turn any non-zero value back into true, so a row edited outside this class to
         * hold 2 still reads as true.
         */
        public final static Property Parttime = new Property(8, Boolean.class, "parttime", false, "PARTTIME");
        public final static Property Subname = new Property(9, String.class, "subname", false, "SUBNAME");
        public final static Property Subno = new Property(10, String.class, "subno", false, "SUBNO");
        public final static Property Tealist = new Property(11, String.class, "tealist", false, "TEALIST");
        public final static Property Week = new Property(12, String.class, "week", false, "WEEK");
        public final static Property Week_desc = new Property(13, String.class, "week_desc", false, "WEEK_DESC");
        public final static Property Room = new Property(14, String.class, "room", false, "ROOM");
        public final static Property Room_desc = new Property(15, String.class, "room_desc", false, "ROOM_DESC");
        /**
         * Integer in Java, INTEGER in SQL. It is bound with bindLong, which widens the int, and
         * read back with getInt. Values always fit because they only ever enter as Integer.
         */
        public final static Property Teaid = new Property(16, Integer.class, "teaid", false, "TEAID");
        public final static Property Teaname = new Property(17, String.class, "teaname", false, "TEANAME");
        public final static Property Tag = new Property(18, Boolean.class, "tag", false, "TAG");
        public final static Property Schno = new Property(19, String.class, "schno", false, "SCHNO");
        public final static Property Teasub_groups = new Property(20, Integer.class, "teasub_groups", false, "TEASUB_GROUPS");
        public final static Property Stime = new Property(21, String.class, "stime", false, "STIME");
        public final static Property Etime = new Property(22, String.class, "etime", false, "ETIME");
        public final static Property Checklib = new Property(23, String.class, "checklib", false, "CHECKLIB");
        public final static Property Rollcall = new Property(24, String.class, "rollcall", false, "ROLLCALL");
        public final static Property Tea_list = new Property(25, String.class, "tea_list", false, "TEA_LIST");
        public final static Property Itemnor = new Property(26, String.class, "itemnor", false, "ITEMNOR");
        /**
         * Last ordinal, 27. It is bound at statement index 28 and read at cursor offset + 27,
         * which makes 28 values in every row this class touches.
         */
        public final static Property Tealib = new Property(27, String.class, "tealib", false, "TEALIB");
    }

    /**
     * DaoConfig carries the table metadata and the database handle that the base class uses for
     * all statements. The session is handed up unchanged.
     */
    public LsnadmDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling this
        // on a database that already has the table leaves it and its rows alone instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Table and column names are double-quoted so SQLite takes them literally. "_id INTEGER
        // PRIMARY KEY AUTOINCREMENT" makes the key an alias of the row id, and a NULL written
        // there gets a new id that is never reused after deletes. Every other column accepts NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"LSNADM\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CHECKS\" TEXT," + // 1: checks
                "\"CLSNAME\" TEXT," + // 2: clsname
                "\"CLSNO\" TEXT," + // 3: clsno
                "\"LESSON\" TEXT," + // 4: lesson
                "\"LESSON_DESC\" TEXT," + // 5: lesson_desc
                "\"LIB\" TEXT," + // 6: lib
                "\"LSN_DATE\" TEXT," + // 7: lsn_date
                "\"PARTTIME\" INTEGER," + // 8: parttime
                "\"SUBNAME\" TEXT," + // 9: subname
                "\"SUBNO\" TEXT," + // 10: subno
                "\"TEALIST\" TEXT," + // 11: tealist
                "\"WEEK\" TEXT," + // 12: week
                "\"WEEK_DESC\" TEXT," + // 13: week_desc
                "\"ROOM\" TEXT," + // 14: room
                "\"ROOM_DESC\" TEXT," + // 15: room_desc
                "\"TEAID\" INTEGER," + // 16: teaid
                "\"TEANAME\" TEXT," + // 17: teaname
                "\"TAG\" INTEGER," + // 18: tag
                "\"SCHNO\" TEXT," + // 19: schno
                "\"TEASUB_GROUPS\" INTEGER," + // 20: teasub_groups
                "\"STIME\" TEXT," + // 21: stime
                "\"ETIME\" TEXT," + // 22: etime
                "\"CHECKLIB\" TEXT," + // 23: checklib
                "\"ROLLCALL\" TEXT," + // 24: rollcall
                "\"TEA_LIST\" TEXT," + // 25: tea_list
                "\"ITEMNOR\" TEXT," + // 26: itemnor
                "\"TEALIB\" TEXT);"); // 27: tealib
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // With ifExists true a missing table is not an error. Dropping deletes every stored row,
        // so a caller that only wants to refresh the schema must re-create and refill the table
        // itself.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LSNADM\"";
        db.execSQL(sql);
    }

    /** Binds the entity's values to a plain SQLite statement. */
    @Override
    protected final void bindValues(SQLiteStatement stmt, LessonEntry entity) {
        // The statement is compiled once and reused for many entities. Clearing first resets every
        // parameter to NULL, so a field skipped below because it is null is stored as NULL instead
        // of keeping the value bound for the previous entity.
        stmt.clearBindings();
 
        // A null id is left unbound, so the key column gets NULL and SQLite picks the next row id.
        // A non-null id is written as given, so on insert it must not collide with an existing
        // row.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String checks = entity.getChecks();
        if (checks != null) {
            stmt.bindString(2, checks);
        }

        String clsname = entity.getClsname();
        if (clsname != null) {
            stmt.bindString(3, clsname);
        }

        String clsno = entity.getClsNo();
        if (clsno != null) {
            stmt.bindString(4, clsno);
        }

        String lesson = entity.getLesson();
        if (lesson != null) {
            stmt.bindString(5, lesson);
        }

        String lesson_desc = entity.getLessonDesc();
        if (lesson_desc != null) {
            stmt.bindString(6, lesson_desc);
        }

        String lib = entity.getLib();
        if (lib != null) {
            stmt.bindString(7, lib);
        }

        String lsn_date = entity.getLsnDate();
        if (lsn_date != null) {
            stmt.bindString(8, lsn_date);
        }

        // Boolean to INTEGER: true becomes 1L and false becomes 0L. A null Boolean stays NULL,
        // which keeps three states (unknown, false, true) distinct on disk.
        Boolean parttime = entity.getParttime();
        if (parttime != null) {
            stmt.bindLong(9, parttime ? 1L: 0L);
        }

        String subname = entity.getSubname();
        if (subname != null) {
            stmt.bindString(10, subname);
        }

        String subno = entity.getSubNo();
        if (subno != null) {
            stmt.bindString(11, subno);
        }

        String tealist = entity.getTealist();
        if (tealist != null) {
            stmt.bindString(12, tealist);
        }

        String week = entity.getWeek();
        if (week != null) {
            stmt.bindString(13, week);
        }

        String week_desc = entity.getWeekDesc();
        if (week_desc != null) {
            stmt.bindString(14, week_desc);
        }

        String room = entity.getRoom();
        if (room != null) {
            stmt.bindString(15, room);
        }

        String room_desc = entity.getRoomDesc();
        if (room_desc != null) {
            stmt.bindString(16, room_desc);
        }

        // Unboxed and widened to long for bindLong. A null Integer is left unbound and stored as
        // NULL.
        Integer teaid = entity.getTeaid();
        if (teaid != null) {
            stmt.bindLong(17, teaid);
        }

        String teaname = entity.getTeaname();
        if (teaname != null) {
            stmt.bindString(18, teaname);
        }

        Boolean tag = entity.getTag();
        if (tag != null) {
            stmt.bindLong(19, tag ? 1L: 0L);
        }

        String schno = entity.getSchno();
        if (schno != null) {
            stmt.bindString(20, schno);
        }

        Integer teasub_groups = entity.getTeasubGroups();
        if (teasub_groups != null) {
            stmt.bindLong(21, teasub_groups);
        }

        String stime = entity.getStime();
        if (stime != null) {
            stmt.bindString(22, stime);
        }

        String etime = entity.getEtime();
        if (etime != null) {
            stmt.bindString(23, etime);
        }

        String checklib = entity.getChecklib();
        if (checklib != null) {
            stmt.bindString(24, checklib);
        }

        String rollcall = entity.getRollcall();
        if (rollcall != null) {
            stmt.bindString(25, rollcall);
        }

        String tea_list = entity.getTeaList();
        if (tea_list != null) {
            stmt.bindString(26, tea_list);
        }

        String itemnor = entity.getItemnor();
        if (itemnor != null) {
            stmt.bindString(27, itemnor);
        }

        // Final parameter, index 28. The statement's parameter count equals the 28 columns created
        // in createTable.
        String tealib = entity.getTealib();
        if (tealib != null) {
            stmt.bindString(28, tealib);
        }
    }

    /** Binds the entity's values to a database statement. */
    @Override
    protected final void bindValues(DatabaseStatement stmt, LessonEntry entity) {
        // Twin of the SQLiteStatement overload for greenDAO's DatabaseStatement abstraction. The
        // base class picks one or the other depending on the database it wraps, so both must clear
        // first and bind the same field to the same index, or rows written through the two paths
        // would differ.
        stmt.clearBindings();
 
        // Same rule as the other overload: a null id leaves the key NULL so SQLite assigns it on
        // insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String checks = entity.getChecks();
        if (checks != null) {
            stmt.bindString(2, checks);
        }

        String clsname = entity.getClsname();
        if (clsname != null) {
            stmt.bindString(3, clsname);
        }

        String clsno = entity.getClsNo();
        if (clsno != null) {
            stmt.bindString(4, clsno);
        }

        String lesson = entity.getLesson();
        if (lesson != null) {
            stmt.bindString(5, lesson);
        }

        String lesson_desc = entity.getLessonDesc();
        if (lesson_desc != null) {
            stmt.bindString(6, lesson_desc);
        }

        String lib = entity.getLib();
        if (lib != null) {
            stmt.bindString(7, lib);
        }

        String lsn_date = entity.getLsnDate();
        if (lsn_date != null) {
            stmt.bindString(8, lsn_date);
        }

        Boolean parttime = entity.getParttime();
        if (parttime != null) {
            stmt.bindLong(9, parttime ? 1L: 0L);
        }

        String subname = entity.getSubname();
        if (subname != null) {
            stmt.bindString(10, subname);
        }

        String subno = entity.getSubNo();
        if (subno != null) {
            stmt.bindString(11, subno);
        }

        String tealist = entity.getTealist();
        if (tealist != null) {
            stmt.bindString(12, tealist);
        }

        String week = entity.getWeek();
        if (week != null) {
            stmt.bindString(13, week);
        }

        String week_desc = entity.getWeekDesc();
        if (week_desc != null) {
            stmt.bindString(14, week_desc);
        }

        String room = entity.getRoom();
        if (room != null) {
            stmt.bindString(15, room);
        }

        String room_desc = entity.getRoomDesc();
        if (room_desc != null) {
            stmt.bindString(16, room_desc);
        }

        Integer teaid = entity.getTeaid();
        if (teaid != null) {
            stmt.bindLong(17, teaid);
        }

        String teaname = entity.getTeaname();
        if (teaname != null) {
            stmt.bindString(18, teaname);
        }

        Boolean tag = entity.getTag();
        if (tag != null) {
            stmt.bindLong(19, tag ? 1L: 0L);
        }

        String schno = entity.getSchno();
        if (schno != null) {
            stmt.bindString(20, schno);
        }

        Integer teasub_groups = entity.getTeasubGroups();
        if (teasub_groups != null) {
            stmt.bindLong(21, teasub_groups);
        }

        String stime = entity.getStime();
        if (stime != null) {
            stmt.bindString(22, stime);
        }

        String etime = entity.getEtime();
        if (etime != null) {
            stmt.bindString(23, etime);
        }

        String checklib = entity.getChecklib();
        if (checklib != null) {
            stmt.bindString(24, checklib);
        }

        String rollcall = entity.getRollcall();
        if (rollcall != null) {
            stmt.bindString(25, rollcall);
        }

        String tea_list = entity.getTeaList();
        if (tea_list != null) {
            stmt.bindString(26, tea_list);
        }

        String itemnor = entity.getItemnor();
        if (itemnor != null) {
            stmt.bindString(27, itemnor);
        }

        String tealib = entity.getTealib();
        if (tealib != null) {
            stmt.bindString(28, tealib);
        }
    }

    /** Returns the entity's key, or null when there is no entity. */
    @Override
    public Long getKey(LessonEntry entity) {
        // A null entity yields a null key instead of an exception. A non-null entity whose id is
        // not yet set also yields null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(LessonEntry entity) {
        // True once an id exists, whether the caller set it or updateKeyAfterInsert stored it
        // after an insert. The entity itself is dereferenced without a check.
        return entity.getId() != null;
    }

    /** Reads an entity from the cursor, starting at the given column. */
    @Override
    public LessonEntry readEntity(Cursor cursor, int offset) {
        // Column i of the entity is read at cursor column offset + i, so the entity's columns may
        // start anywhere in a wider row. For example, with offset 3 the tag flag comes from column
        // 21 and tealib from column 30. Each value is tested with isNull first because getLong or
        // getInt would turn NULL into 0. The flag columns are read with getShort and compared with
        // 0, so only NULL yields a null Boolean.
        LessonEntry entity = new LessonEntry(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // checks
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // clsname
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // clsno
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // lesson
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // lesson_desc
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // lib
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // lsn_date
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // parttime
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // subname
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // subno
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // tealist
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // week
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // week_desc
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // room
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // room_desc
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // teaid
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // teaname
            cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0, // tag
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // schno
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // teasub_groups
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // stime
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // etime
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // checklib
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // rollcall
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // tea_list
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // itemnor
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27) // tealib
        );
        // A fresh instance is returned each call. Callers that want to reuse an existing object
        // use the three-argument overload below.
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, LessonEntry entity, int offset) {
        // Refills an existing entity in place, for example when reloading it. Every field is
        // overwritten, including with null where the column is NULL, so no value from the entity's
        // earlier state survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChecks(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setClsname(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setClsNo(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLesson(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLessonDesc(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLib(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setLsnDate(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        // Same 0 versus non-zero rule as in the constructing readEntity, so both readers return
        // the same Boolean for the same row.
        entity.setParttime(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setSubname(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setSubNo(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setTealist(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setWeek(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setWeekDesc(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setRoom(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setRoomDesc(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setTeaid(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setTeaname(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setTag(cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0);
        entity.setSchno(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setTeasubGroups(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setStime(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setEtime(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setChecklib(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setRollcall(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setTeaList(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setItemnor(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setTealib(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
    }
    
    /** Stores the row id of an insert as the entity's key. */
    @Override
    protected final Long updateKeyAfterInsert(LessonEntry entity, long rowId) {
        // rowId is the row id SQLite assigned to the insert. Because _id aliases the row id,
        // storing it as the entity's id makes later updates and deletes target exactly that row.
        // The same value is returned as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** Reads the key column at the given offset. */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the first of the entity's columns, so a key can be taken from a row without
        // building the whole entity. A NULL key yields null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** Entities of this table can be updated. */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class run UPDATE statements for this entity type. Updates
        // go through the bindValues methods above with the key as the row selector.
        return true;
    }
    
}
