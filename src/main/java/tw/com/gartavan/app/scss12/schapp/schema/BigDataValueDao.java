/*
 * Stores SemesterSummary objects in the BIG_DATA_VALUE SQLite table through greenDAO's
 * AbstractDao, which calls these methods when it inserts, updates, loads or refreshes rows. Writes
 * go through one of the two identical bindValues overloads, which copy the entity's getters into
 * 1-based statement parameters. Reads go through the two readEntity forms, which pull the same
 * fields back out of cursor columns starting at a given offset. Property ordinals, the column
 * order in createTable, bind indexes and cursor offsets share one layout: property n is column n,
 * bind parameter n+1 and cursor column offset+n. The key is the entity's record id, which
 * updateKeyAfterInsert fills in once SQLite has assigned it.
 */
package tw.com.gartavan.app.scss12.schapp.schema;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import app.model.SemesterSummary;
import app.model.DaoSession;

/**
 * Maps SemesterSummary objects to the BIG_DATA_VALUE table; the getters are named for the
 * columns, and the binding order below decides which field lands in which column.
 */
public class BigDataValueDao extends AbstractDao<SemesterSummary, Long> {

    /**
     * The SQL in createTable and dropTable repeats this name as a quoted literal instead of
     * reading the constant, so renaming the table means changing both places.
     */
    public static final String TABLENAME = "BIG_DATA_VALUE";

    /**
     * Each ordinal must match both the column position in createTable and the cursor offset used
     * in readEntity.
     */
    public static class Properties {
        /**
         * Id is the only property flagged as primary key (fourth argument true), and it maps to
         * the _id column that createTable declares INTEGER PRIMARY KEY AUTOINCREMENT.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Symbol, Query_id and Difference are the Integer properties; they sit in INTEGER columns
         * and are bound with bindLong.
         */
        public final static Property Symbol = new Property(1, Integer.class, "symbol", false, "SYMBOL");
        public final static Property Unit = new Property(2, String.class, "unit", false, "UNIT");
        public final static Property Difference_percentage = new Property(3, String.class, "difference_percentage", false, "DIFFERENCE_PERCENTAGE");
        public final static Property Query_id = new Property(4, Integer.class, "query_id", false, "QUERY_ID");
        public final static Property Difference = new Property(5, Integer.class, "difference", false, "DIFFERENCE");
        public final static Property Title = new Property(6, String.class, "title", false, "TITLE");
        /**
         * Value is the only Double property; it is stored as REAL and moved with bindDouble and
         * getDouble.
         */
        public final static Property Value = new Property(7, Double.class, "value", false, "VALUE");
        public final static Property Date = new Property(8, String.class, "date", false, "DATE");
        public final static Property Para = new Property(9, String.class, "para", false, "PARA");
        public final static Property Extra = new Property(10, String.class, "extra", false, "EXTRA");
        public final static Property ExpiredDate = new Property(11, String.class, "expiredDate", false, "EXPIRED_DATE");
        public final static Property Schtype = new Property(12, String.class, "schtype", false, "SCHTYPE");
    }


    /**
     * Both arguments are passed straight to AbstractDao, which takes the table metadata and its
     * prepared statements from config.
     */
    public BigDataValueDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The column order here must stay in step with Properties, the bind indexes in both bindValues,
        // and the constructor arguments in readEntity.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"BIG_DATA_VALUE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SYMBOL\" INTEGER," + // 1: symbol
                "\"UNIT\" TEXT," + // 2: unit
                "\"DIFFERENCE_PERCENTAGE\" TEXT," + // 3: difference_percentage
                "\"QUERY_ID\" INTEGER," + // 4: query_id
                "\"DIFFERENCE\" INTEGER," + // 5: difference
                "\"TITLE\" TEXT," + // 6: title
                "\"VALUE\" REAL," + // 7: value
                "\"DATE\" TEXT," + // 8: date
                "\"PARA\" TEXT," + // 9: para
                "\"EXTRA\" TEXT," + // 10: extra
                "\"EXPIRED_DATE\" TEXT," + // 11: expiredDate
                "\"SCHTYPE\" TEXT);"); // 12: schtype
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, dropping a table that is not there does nothing instead of raising
        // an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BIG_DATA_VALUE\"";
        db.execSQL(sql);
    }

    /**
     * greenDAO calls this to fill a prepared insert or update statement. Parameters are 1-based,
     * so each field binds at its property ordinal plus one; for example Value, ordinal 7, binds to
     * parameter 8.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, SemesterSummary entity) {
        // The statement object is reused from one entity to the next, so old bindings are cleared
        // first. A null field is then simply left unbound and stays SQL NULL. For example, if one
        // entity has unit "kg" and the next has no unit, parameter 3 goes back to NULL instead of
        // keeping "kg".
        stmt.clearBindings();

        // A null record id leaves parameter 1 NULL, and on insert the AUTOINCREMENT column then
        // assigns the key.
        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer symbol = entity.getSymbol();
        if (symbol != null) {
            // The Integer symbol is widened to long for binding; it is read back with getInt in readEntity.
            stmt.bindLong(2, symbol);
        }

        String unit = entity.getUnit();
        if (unit != null) {
            stmt.bindString(3, unit);
        }

        // getDifferencePercentage is stored in DIFFERENCE_PERCENTAGE; swapping this with a nearby field
        // would silently corrupt stored rows.
        String difference_percentage = entity.getDifferencePercentage();
        if (difference_percentage != null) {
            stmt.bindString(4, difference_percentage);
        }

        Integer query_id = entity.getQueryId();
        if (query_id != null) {
            stmt.bindLong(5, query_id);
        }

        Integer difference = entity.getDifference();
        if (difference != null) {
            stmt.bindLong(6, difference);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(7, title);
        }

        // The Double is written to the REAL column at parameter 8 and read back in readEntity with
        // getDouble at offset + 7.
        Double value = entity.getValue();
        if (value != null) {
            stmt.bindDouble(8, value);
        }

        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(9, date);
        }

        String para = entity.getPara();
        if (para != null) {
            stmt.bindString(10, para);
        }

        String extra = entity.getExtra();
        if (extra != null) {
            stmt.bindString(11, extra);
        }

        String expiredDate = entity.getExpiredDate();
        if (expiredDate != null) {
            stmt.bindString(12, expiredDate);
        }

        String schtype = entity.getSchtype();
        if (schtype != null) {
            stmt.bindString(13, schtype);
        }
    }

    /**
     * This overload maps the same fields for greenDAO's own statement wrapper. The two overloads
     * must stay identical, or rows written through one of them would be read back with shifted
     * fields.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, SemesterSummary entity) {
        stmt.clearBindings();

        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer symbol = entity.getSymbol();
        if (symbol != null) {
            stmt.bindLong(2, symbol);
        }

        String unit = entity.getUnit();
        if (unit != null) {
            stmt.bindString(3, unit);
        }

        String difference_percentage = entity.getDifferencePercentage();
        if (difference_percentage != null) {
            stmt.bindString(4, difference_percentage);
        }

        Integer query_id = entity.getQueryId();
        if (query_id != null) {
            stmt.bindLong(5, query_id);
        }

        Integer difference = entity.getDifference();
        if (difference != null) {
            stmt.bindLong(6, difference);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(7, title);
        }

        Double value = entity.getValue();
        if (value != null) {
            stmt.bindDouble(8, value);
        }

        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(9, date);
        }

        String para = entity.getPara();
        if (para != null) {
            stmt.bindString(10, para);
        }

        String extra = entity.getExtra();
        if (extra != null) {
            stmt.bindString(11, extra);
        }

        String expiredDate = entity.getExpiredDate();
        if (expiredDate != null) {
            stmt.bindString(12, expiredDate);
        }

        String schtype = entity.getSchtype();
        if (schtype != null) {
            stmt.bindString(13, schtype);
        }
    }

    /**
     * Returns null for a null entity instead of throwing. Otherwise it returns the record id,
     * which is null until the row has been inserted and updateKeyAfterInsert has run.
     */
    @Override
    public Long getKey(SemesterSummary entity) {
        if (entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    /**
     * Unlike getKey, this dereferences the entity directly, so the caller must pass a non-null
     * one. It returns false when no record id has been assigned yet.
     */
    @Override
    public boolean hasKey(SemesterSummary entity) {
        return entity.getRecordId() != null;
    }

    /**
     * Builds a new SemesterSummary from one row; the constructor arguments must follow the column
     * order. Each isNull check turns SQL NULL into a Java null instead of relying on what getInt,
     * getDouble or getString return for NULL. The offset lets this entity's columns start partway
     * into a wider cursor: at offset 4, the value column is read from cursor index 11.
     */
    @Override
    public SemesterSummary readEntity(Cursor cursor, int offset) {
        SemesterSummary entity = new SemesterSummary(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // symbol
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // unit
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // difference_percentage
                cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // query_id
                cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // difference
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // title
                cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7), // value
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // date
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // para
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // extra
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // expiredDate
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // schtype
        );
        return entity;
    }

    /**
     * Refreshes an existing instance in place through its setters, using the same offsets as the
     * constructor form above, so the two readEntity methods must list the columns in the same
     * order.
     */
    @Override
    public void readEntity(Cursor cursor, SemesterSummary entity, int offset) {
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSymbol(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setUnit(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDifferencePercentage(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setQueryId(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setDifference(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setTitle(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setValue(cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7));
        entity.setDate(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPara(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setExtra(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setExpiredDate(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setSchtype(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
    }

    /**
     * Reads only the primary key column at offset + 0, the same column readEntity passes as the
     * first constructor argument; a NULL key gives null.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * After an insert, writes the row id SQLite returned into the entity so that getKey and hasKey
     * then see it. Because _id is an INTEGER PRIMARY KEY, that row id is the _id value itself.
     */
    @Override
    protected final Long updateKeyAfterInsert(SemesterSummary entity, long rowId) {
        entity.setRecordId(rowId);
        return rowId;
    }

    /**
     * Always true for this DAO; greenDAO reads it as the flag for whether entities of this type
     * may be updated.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }


}
