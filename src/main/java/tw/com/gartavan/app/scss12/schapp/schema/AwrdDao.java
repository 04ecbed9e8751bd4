/*
 * Stores CategorizedRecord objects in the AWRD SQLite table for greenDAO's AbstractDao, which
 * calls back into this class for every read and write. createTable and dropTable manage the
 * schema. The bindValues pair copies an entity's eighteen fields into positional statement
 * parameters, and the readEntity pair builds or refills an entity from a cursor row. One column
 * order ties together the Properties ordinals, the CREATE TABLE text, the bind indexes and the
 * cursor offsets, so adding or moving a column means changing all four together. After an insert,
 * updateKeyAfterInsert copies the new row id back into the entity so later updates and deletes can
 * find it by key.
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
import app.model.CategorizedRecord;

/**
 * Maps award records (CategorizedRecord) to AWRD; AwardRepository matches rows on TABLE_ID and SCHNO.
 */
public class AwrdDao extends AbstractDao<CategorizedRecord, Long> {

    /**
     * greenDAO's DaoConfig reads this constant by reflection to build its SQL. It must therefore
     * equal the quoted name in createTable and dropTable, or generated queries will target a
     * different table from the one created.
     */
    public static final String TABLENAME = "AWRD";

    /**
     * Ordinals must match the column order in createTable, the bind indexes (ordinal plus one)
     * and the cursor offsets in readEntity.
     */
    public static class Properties {
        /**
         * Only Id passes true as the primary-key flag, so it is the key greenDAO uses for load,
         * update and delete. Its column is declared INTEGER PRIMARY KEY, which makes it SQLite's
         * rowid alias, so its value equals the row id an insert returns.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Each constant also serves as a query handle: a QueryBuilder condition such as
         * Properties.Table_id.eq(3) compares against the column named by the last argument, here
         * TABLE_ID.
         */
        public final static Property Table_id = new Property(1, Integer.class, "table_id", false, "TABLE_ID");
        public final static Property Lib = new Property(2, Integer.class, "lib", false, "LIB");
        public final static Property Libname = new Property(3, String.class, "libname", false, "LIBNAME");
        public final static Property Rsn = new Property(4, String.class, "rsn", false, "RSN");
        public final static Property Rsnid = new Property(5, String.class, "rsnid", false, "RSNID");
        public final static Property Memo = new Property(6, String.class, "memo", false, "MEMO");
        /**
         * Integer-typed properties are written with bindLong and read back with getInt, with null
         * checks on both sides. A null score is therefore stored and returned as SQL NULL, not as
         * zero.
         */
        public final static Property Score = new Property(7, Integer.class, "score", false, "SCORE");
        public final static Property Seyear = new Property(8, String.class, "seyear", false, "SEYEAR");
        public final static Property Sesem = new Property(9, String.class, "sesem", false, "SESEM");
        public final static Property Con_time = new Property(10, String.class, "con_time", false, "CON_TIME");
        public final static Property Schno = new Property(11, String.class, "schno", false, "SCHNO");
        public final static Property Yclass = new Property(12, String.class, "yclass", false, "YCLASS");
        public final static Property Setno = new Property(13, String.class, "setno", false, "SETNO");
        public final static Property Stdid = new Property(14, Integer.class, "stdid", false, "STDID");
        public final static Property Stdname = new Property(15, String.class, "stdname", false, "STDNAME");
        public final static Property Teaid = new Property(16, Integer.class, "teaid", false, "TEAID");
        public final static Property Teaname = new Property(17, String.class, "teaname", false, "TEANAME");
    }


    /**
     * The DaoSession calls this with a config that already holds the reflected table name and
     * properties; both are handed to the base class unchanged.
     */
    public AwrdDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Apart from _id, no column carries NOT NULL or UNIQUE, so any field may be stored as NULL
        // and identical TABLE_ID and SCHNO values may occur in several rows. With ifNotExists
        // false the statement fails if AWRD already exists.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"AWRD\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TABLE_ID\" INTEGER," + // 1: table_id
                "\"LIB\" INTEGER," + // 2: lib
                "\"LIBNAME\" TEXT," + // 3: libname
                "\"RSN\" TEXT," + // 4: rsn
                "\"RSNID\" TEXT," + // 5: rsnid
                "\"MEMO\" TEXT," + // 6: memo
                "\"SCORE\" INTEGER," + // 7: score
                "\"SEYEAR\" TEXT," + // 8: seyear
                "\"SESEM\" TEXT," + // 9: sesem
                "\"CON_TIME\" TEXT," + // 10: con_time
                "\"SCHNO\" TEXT," + // 11: schno
                "\"YCLASS\" TEXT," + // 12: yclass
                "\"SETNO\" TEXT," + // 13: setno
                "\"STDID\" INTEGER," + // 14: stdid
                "\"STDNAME\" TEXT," + // 15: stdname
                "\"TEAID\" INTEGER," + // 16: teaid
                "\"TEANAME\" TEXT);"); // 17: teaname
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false the statement fails when AWRD is absent. Dropping the table discards
        // all stored award rows, and AUTOINCREMENT numbering starts again once createTable runs.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"AWRD\"";
        db.execSQL(sql);
    }

    /**
     * Fills the insert or update statement that greenDAO prepared from the property list:
     * parameter n receives the field whose ordinal is n minus one. This overload serves a plain
     * Android SQLiteStatement, and the DatabaseStatement overload below must stay identical to it.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CategorizedRecord entity) {
        // Prepared statements are reused between entities. Without this call, a field that is null
        // now would keep the value bound for the previous entity, while a cleared parameter binds
        // as NULL.
        stmt.clearBindings();

        // A null id leaves parameter 1 as NULL, so AUTOINCREMENT assigns a rowid larger than any
        // used before in this table. A non-null id writes that exact row.
        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer tableid = entity.getTableId();
        if (tableid != null) {
            // bindLong widens the Integer, so a tableid of 7 is stored as INTEGER 7 and read back
            // as 7 by getInt.
            stmt.bindLong(2, tableid);
        }

        Integer lib = entity.getLib();
        if (lib != null) {
            stmt.bindLong(3, lib);
        }

        String libname = entity.getLibname();
        if (libname != null) {
            stmt.bindString(4, libname);
        }

        String rsn = entity.getRsn();
        if (rsn != null) {
            stmt.bindString(5, rsn);
        }

        String rsnid = entity.getRsnid();
        if (rsnid != null) {
            stmt.bindString(6, rsnid);
        }

        String memo = entity.getMemo();
        if (memo != null) {
            stmt.bindString(7, memo);
        }

        Integer score = entity.getScore();
        if (score != null) {
            stmt.bindLong(8, score);
        }

        String seyear = entity.getSeyear();
        if (seyear != null) {
            stmt.bindString(9, seyear);
        }

        String sesem = entity.getSesem();
        if (sesem != null) {
            stmt.bindString(10, sesem);
        }

        String contime = entity.getConTime();
        if (contime != null) {
            stmt.bindString(11, contime);
        }

        String schno = entity.getSchno();
        if (schno != null) {
            stmt.bindString(12, schno);
        }

        String yclass = entity.getYclass();
        if (yclass != null) {
            stmt.bindString(13, yclass);
        }

        String setno = entity.getSetno();
        if (setno != null) {
            stmt.bindString(14, setno);
        }

        Integer stdid = entity.getStdid();
        if (stdid != null) {
            stmt.bindLong(15, stdid);
        }

        String stdname = entity.getStdname();
        if (stdname != null) {
            stmt.bindString(16, stdname);
        }

        Integer teaid = entity.getTeaid();
        if (teaid != null) {
            stmt.bindLong(17, teaid);
        }

        String teaname = entity.getTeaname();
        if (teaname != null) {
            // Parameter 18 is the last one because the ordinals run from 0 to 17; a new column
            // would take parameter 19 here and in the overload below.
            stmt.bindString(18, teaname);
        }
    }

    /**
     * Performs the same binding through greenDAO's statement abstraction, which is the overload
     * used when the DAO runs on a Database wrapper. Its indexes must track the SQLiteStatement
     * version exactly.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, CategorizedRecord entity) {
        // Clearing is needed here too, so null fields do not inherit values from an earlier entity
        // on the reused statement.
        stmt.clearBindings();

        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer tableid = entity.getTableId();
        if (tableid != null) {
            stmt.bindLong(2, tableid);
        }

        Integer lib = entity.getLib();
        if (lib != null) {
            stmt.bindLong(3, lib);
        }

        String libname = entity.getLibname();
        if (libname != null) {
            stmt.bindString(4, libname);
        }

        String rsn = entity.getRsn();
        if (rsn != null) {
            stmt.bindString(5, rsn);
        }

        String rsnid = entity.getRsnid();
        if (rsnid != null) {
            stmt.bindString(6, rsnid);
        }

        String memo = entity.getMemo();
        if (memo != null) {
            stmt.bindString(7, memo);
        }

        Integer score = entity.getScore();
        if (score != null) {
            stmt.bindLong(8, score);
        }

        String seyear = entity.getSeyear();
        if (seyear != null) {
            stmt.bindString(9, seyear);
        }

        String sesem = entity.getSesem();
        if (sesem != null) {
            stmt.bindString(10, sesem);
        }

        String contime = entity.getConTime();
        if (contime != null) {
            stmt.bindString(11, contime);
        }

        String schno = entity.getSchno();
        if (schno != null) {
            stmt.bindString(12, schno);
        }

        String yclass = entity.getYclass();
        if (yclass != null) {
            stmt.bindString(13, yclass);
        }

        String setno = entity.getSetno();
        if (setno != null) {
            stmt.bindString(14, setno);
        }

        Integer stdid = entity.getStdid();
        if (stdid != null) {
            stmt.bindLong(15, stdid);
        }

        String stdname = entity.getStdname();
        if (stdname != null) {
            stmt.bindString(16, stdname);
        }

        Integer teaid = entity.getTeaid();
        if (teaid != null) {
            stmt.bindLong(17, teaid);
        }

        String teaname = entity.getTeaname();
        if (teaname != null) {
            stmt.bindString(18, teaname);
        }
    }

    /**
     * Reads only the key column, which lets greenDAO look up an entity it already holds for that
     * key before it decodes the whole row. A NULL key yields null.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Builds a new entity by reading column offset plus ordinal for each field. The offset is
     * nonzero when this entity's columns follow other columns in the same row; for example, with
     * offset 5, SCHNO is read from column 16. Each isNull test turns SQL NULL into a null field
     * rather than whatever getInt or getString would return for NULL.
     */
    @Override
    public CategorizedRecord readEntity(Cursor cursor, int offset) {
        // Arguments are passed by position in ordinal order, so CategorizedRecord's constructor
        // parameters must follow that exact order. A swapped pair of same-typed fields, such as
        // rsn and rsnid, would compile and silently exchange values.
        CategorizedRecord entity = new CategorizedRecord(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // table_id
                cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // lib
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // libname
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // rsn
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // rsnid
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // memo
                cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // score
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // seyear
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // sesem
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // con_time
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // schno
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // yclass
                cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // setno
                cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // stdid
                cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // stdname
                cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // teaid
                cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17) // teaname
        );
        return entity;
    }

    /**
     * Overwrites every field of an existing object, its id included, so code that already holds
     * this instance sees the stored values. A NULL column sets the field to null instead of
     * leaving the old value in place.
     */
    @Override
    public void readEntity(Cursor cursor, CategorizedRecord entity, int offset) {
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTableId(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setLib(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setLibname(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRsn(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRsnid(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMemo(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setScore(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setSeyear(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setSesem(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setConTime(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setSchno(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setYclass(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setSetno(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setStdid(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setStdname(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setTeaid(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setTeaname(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
    }

    /**
     * Receives the rowid SQLite reported for the insert. Because _id aliases the rowid, that
     * number is the new key. Writing it into the entity makes hasKey true, so a later save updates
     * this row instead of inserting a duplicate.
     */
    @Override
    protected final Long updateKeyAfterInsert(CategorizedRecord entity, long rowId) {
        entity.setRecordId(rowId);
        return rowId;
    }

    /**
     * Returns null both for a null entity and for an entity that has not been inserted yet, so
     * callers cannot tell those two cases apart from the result.
     */
    @Override
    public Long getKey(CategorizedRecord entity) {
        if (entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    /**
     * Unlike getKey, this calls the entity directly, so the argument must not be null. The result
     * decides whether greenDAO treats the object as already stored.
     */
    @Override
    public boolean hasKey(CategorizedRecord entity) {
        return entity.getRecordId() != null;
    }

    /**
     * Returns a constant, so AbstractDao treats every CategorizedRecord as updateable regardless
     * of its field values.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
