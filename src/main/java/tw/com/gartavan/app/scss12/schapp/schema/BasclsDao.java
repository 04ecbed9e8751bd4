/*
 * Stores BaseClassInfo objects in the BASCLS table for greenDAO's AbstractDao. createTable and
 * dropTable handle the schema. The bindValues pair writes thirteen fields into statement
 * parameters, and the readEntity pair restores them from a cursor, all keyed to the ordinal order
 * declared in Properties. A row holds up to four teacher ids in separate columns, each
 * independently nullable. The id assigned by SQLite on insert flows back through
 * updateKeyAfterInsert, and from then on getKey and hasKey report the object as stored.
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
import app.model.BaseClassInfo;

/**
 * Maps class records (BaseClassInfo) to BASCLS.
 */
public class BasclsDao extends AbstractDao<BaseClassInfo, Long> {

    /**
     * DaoConfig reads this name by reflection, so it must match the quoted BASCLS in createTable
     * and dropTable.
     */
    public static final String TABLENAME = "BASCLS";

    /**
     * Ordinals must match the column order in createTable, the bind indexes (ordinal plus one)
     * and the cursor offsets in readEntity.
     */
    public static class Properties {
        /**
         * The only primary-key property. Its INTEGER PRIMARY KEY column aliases the SQLite rowid,
         * which is what updateKeyAfterInsert receives.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Classid = new Property(1, String.class, "classid", false, "CLASSID");
        public final static Property Classlib = new Property(2, String.class, "classlib", false, "CLASSLIB");
        public final static Property Classname = new Property(3, String.class, "classname", false, "CLASSNAME");
        public final static Property Sesem = new Property(4, String.class, "sesem", false, "SESEM");
        public final static Property Seyear = new Property(5, String.class, "seyear", false, "SEYEAR");
        public final static Property Special = new Property(6, String.class, "special", false, "SPECIAL");
        /**
         * The four teacher columns are separate Integer properties, not a list. A class with one
         * teacher stores NULL in TEAID2 through TEAID4, so a query for a given teacher must test
         * all four columns.
         */
        public final static Property Teaid = new Property(7, Integer.class, "teaid", false, "TEAID");
        public final static Property Teaid2 = new Property(8, Integer.class, "teaid2", false, "TEAID2");
        public final static Property Teaid3 = new Property(9, Integer.class, "teaid3", false, "TEAID3");
        public final static Property Teaid4 = new Property(10, Integer.class, "teaid4", false, "TEAID4");
        public final static Property Teaname = new Property(11, String.class, "teaname", false, "TEANAME");
        /**
         * Year and Seyear are distinct text columns at ordinals 12 and 5; they are written from
         * different getters and kept separately.
         */
        public final static Property Year = new Property(12, String.class, "year", false, "YEAR");
    }


    /**
     * Invoked by the DaoSession with reflected metadata; nothing beyond the base-class setup
     * happens here.
     */
    public BasclsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Every column except _id accepts NULL and none is UNIQUE, so the same CLASSID may appear
        // in many rows, for example once per school year. Passing ifNotExists as true lets the
        // call be repeated without failing.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"BASCLS\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CLASSID\" TEXT," + // 1: classid
                "\"CLASSLIB\" TEXT," + // 2: classlib
                "\"CLASSNAME\" TEXT," + // 3: classname
                "\"SESEM\" TEXT," + // 4: sesem
                "\"SEYEAR\" TEXT," + // 5: seyear
                "\"SPECIAL\" TEXT," + // 6: special
                "\"TEAID\" INTEGER," + // 7: teaid
                "\"TEAID2\" INTEGER," + // 8: teaid2
                "\"TEAID3\" INTEGER," + // 9: teaid3
                "\"TEAID4\" INTEGER," + // 10: teaid4
                "\"TEANAME\" TEXT," + // 11: teaname
                "\"YEAR\" TEXT);"); // 12: year
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS, the statement fails when BASCLS has not been created yet.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BASCLS\"";
        db.execSQL(sql);
    }

    /**
     * Binds parameter n from the field with ordinal n minus one, for the Android SQLiteStatement
     * path. The column comes from Properties, not from the accessor's name: getTeacherId fills
     * TEAID, and getClassLib fills CLASSLIB.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, BaseClassInfo entity) {
        // Resets all thirteen parameters to NULL, so on a reused statement a null field is written
        // as NULL instead of carrying over the previous entity's value.
        stmt.clearBindings();

        // When the id is null, parameter 1 stays NULL and SQLite chooses a fresh AUTOINCREMENT
        // key.
        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String classid = entity.getClassId();
        if (classid != null) {
            stmt.bindString(2, classid);
        }

        String classlib = entity.getClassLib();
        if (classlib != null) {
            stmt.bindString(3, classlib);
        }

        String classname = entity.getClassName();
        if (classname != null) {
            stmt.bindString(4, classname);
        }

        String sesem = entity.getSesem();
        if (sesem != null) {
            stmt.bindString(5, sesem);
        }

        String seyear = entity.getSeyear();
        if (seyear != null) {
            stmt.bindString(6, seyear);
        }

        String special = entity.getSpecial();
        if (special != null) {
            stmt.bindString(7, special);
        }

        // The teacher ids are Integers widened to long; for example, a teacher id of 15 is stored
        // as INTEGER 15.
        Integer teaid = entity.getTeacherId();
        if (teaid != null) {
            stmt.bindLong(8, teaid);
        }

        Integer teaid2 = entity.getTeacherId2();
        if (teaid2 != null) {
            stmt.bindLong(9, teaid2);
        }

        Integer teaid3 = entity.getTeacherId3();
        if (teaid3 != null) {
            stmt.bindLong(10, teaid3);
        }

        Integer teaid4 = entity.getTeacherId4();
        if (teaid4 != null) {
            stmt.bindLong(11, teaid4);
        }

        String teaname = entity.getTeacherName();
        if (teaname != null) {
            stmt.bindString(12, teaname);
        }

        String year = entity.getYear();
        if (year != null) {
            // Parameter 13 corresponds to ordinal 12, the last column, so the bind count equals
            // the number of Properties.
            stmt.bindString(13, year);
        }
    }

    /**
     * Mirrors the SQLiteStatement overload for greenDAO's DatabaseStatement type. Any index change
     * must be made in both overloads.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, BaseClassInfo entity) {
        // Clearing keeps null fields from inheriting values bound for an earlier entity.
        stmt.clearBindings();

        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String classid = entity.getClassId();
        if (classid != null) {
            stmt.bindString(2, classid);
        }

        String classlib = entity.getClassLib();
        if (classlib != null) {
            stmt.bindString(3, classlib);
        }

        String classname = entity.getClassName();
        if (classname != null) {
            stmt.bindString(4, classname);
        }

        String sesem = entity.getSesem();
        if (sesem != null) {
            stmt.bindString(5, sesem);
        }

        String seyear = entity.getSeyear();
        if (seyear != null) {
            stmt.bindString(6, seyear);
        }

        String special = entity.getSpecial();
        if (special != null) {
            stmt.bindString(7, special);
        }

        Integer teaid = entity.getTeacherId();
        if (teaid != null) {
            stmt.bindLong(8, teaid);
        }

        Integer teaid2 = entity.getTeacherId2();
        if (teaid2 != null) {
            stmt.bindLong(9, teaid2);
        }

        Integer teaid3 = entity.getTeacherId3();
        if (teaid3 != null) {
            stmt.bindLong(10, teaid3);
        }

        Integer teaid4 = entity.getTeacherId4();
        if (teaid4 != null) {
            stmt.bindLong(11, teaid4);
        }

        String teaname = entity.getTeacherName();
        if (teaname != null) {
            stmt.bindString(12, teaname);
        }

        String year = entity.getYear();
        if (year != null) {
            stmt.bindString(13, year);
        }
    }

    /**
     * Only column offset plus 0 is examined, so the key can be checked against entities greenDAO
     * already holds without reading the other twelve columns.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Creates a fresh object from columns offset through offset plus 12. For example, with offset
     * 0 the four teacher ids come from columns 7 to 10, and a NULL in any of them becomes a null
     * Integer.
     */
    @Override
    public BaseClassInfo readEntity(Cursor cursor, int offset) {
        // The constructor receives values in ordinal order, so BaseClassInfo's parameter order has
        // to match. Swapping two of the String columns, such as classid and classlib, would go
        // unnoticed by the compiler.
        BaseClassInfo entity = new BaseClassInfo(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // classid
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // classlib
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // classname
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // sesem
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // seyear
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // special
                cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // teaid
                cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // teaid2
                cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // teaid3
                cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // teaid4
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // teaname
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // year
        );
        return entity;
    }

    /**
     * Refills an existing instance through its setters, including the id. A NULL column sets the
     * field to null rather than keeping the old value.
     */
    @Override
    public void readEntity(Cursor cursor, BaseClassInfo entity, int offset) {
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setClassId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setClassLib(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setClassName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSesem(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSeyear(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSpecial(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setTeacherId(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setTeacherId2(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setTeacherId3(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setTeacherId4(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setTeacherName(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setYear(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
    }

    /**
     * Stores the rowid from the insert as the record id. Without this, the object would still
     * report no key and a later save would insert it again.
     */
    @Override
    protected final Long updateKeyAfterInsert(BaseClassInfo entity, long rowId) {
        entity.setRecordId(rowId);
        return rowId;
    }

    /**
     * Yields null for a missing entity and for an entity that has never been inserted.
     */
    @Override
    public Long getKey(BaseClassInfo entity) {
        if (entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    /**
     * Reads the entity without a null check, so callers must pass a non-null instance.
     */
    @Override
    public boolean hasKey(BaseClassInfo entity) {
        return entity.getRecordId() != null;
    }

    /**
     * A constant result: AbstractDao treats every BaseClassInfo as updateable.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
