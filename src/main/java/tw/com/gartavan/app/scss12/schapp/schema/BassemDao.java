/*
 * Stores PersonRecord2 objects in the five-column BASSEM table for greenDAO's AbstractDao.
 * createTable and dropTable manage the table. bindValues and readEntity translate between entity
 * fields and the ordered columns declared in Properties, and updateKeyAfterInsert records the
 * SQLite-assigned key on the object after an insert.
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
import app.model.PersonRecord2;

/**
 * Maps semester rows (PersonRecord2, see SemesterCache) to BASSEM: the seyear holds the school year,
 * the sesem the semester, the semStart the start and the semEnd the end.
 */
public class BassemDao extends AbstractDao<PersonRecord2, Long> {

    /**
     * DaoConfig reads this constant by reflection, so it must stay equal to the quoted table name
     * in the SQL below.
     */
    public static final String TABLENAME = "BASSEM";

    /**
     * Ordinals must match the column order in createTable, the bind indexes (ordinal plus one)
     * and the cursor offsets in readEntity.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Seyear = new Property(1, String.class, "seyear", false, "SEYEAR");
        /**
         * SEM_START sits at ordinal 2, before SESEM. The binds therefore run seyear 2, semstart 3,
         * sesem 4, semend 5, and the constructor in readEntity receives sem_start before sesem.
         */
        public final static Property Sem_start = new Property(2, String.class, "sem_start", false, "SEM_START");
        public final static Property Sesem = new Property(3, String.class, "sesem", false, "SESEM");
        public final static Property Sem_end = new Property(4, String.class, "sem_end", false, "SEM_END");
    }


    public BassemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The start and end columns are TEXT, so ordering or range tests on them compare strings
        // character by character. They only follow calendar order if the values share one
        // fixed-width format.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"BASSEM\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SEYEAR\" TEXT," + // 1: seyear
                "\"SEM_START\" TEXT," + // 2: sem_start
                "\"SESEM\" TEXT," + // 3: sesem
                "\"SEM_END\" TEXT);"); // 4: sem_end
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BASSEM\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PersonRecord2 entity) {
        // Prevents a null field from keeping a value bound for a previous entity on the reused
        // statement.
        stmt.clearBindings();

        // A null id leaves _id NULL, so SQLite assigns the next AUTOINCREMENT key.
        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String seyear = entity.getSeyear();
        if (seyear != null) {
            stmt.bindString(2, seyear);
        }

        String semstart = entity.getSemStart();
        if (semstart != null) {
            stmt.bindString(3, semstart);
        }

        String sesem = entity.getSesem();
        if (sesem != null) {
            stmt.bindString(4, sesem);
        }

        String semend = entity.getSemEnd();
        if (semend != null) {
            stmt.bindString(5, semend);
        }
    }

    /**
     * Same bindings through greenDAO's statement type; the indexes must match the overload above.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, PersonRecord2 entity) {
        stmt.clearBindings();

        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String seyear = entity.getSeyear();
        if (seyear != null) {
            stmt.bindString(2, seyear);
        }

        String semstart = entity.getSemStart();
        if (semstart != null) {
            stmt.bindString(3, semstart);
        }

        String sesem = entity.getSesem();
        if (sesem != null) {
            stmt.bindString(4, sesem);
        }

        String semend = entity.getSemEnd();
        if (semend != null) {
            stmt.bindString(5, semend);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public PersonRecord2 readEntity(Cursor cursor, int offset) {
        // Columns are read by position, offset plus ordinal, so PersonRecord2's constructor must
        // take its String parameters in the order seyear, sem_start, sesem, sem_end. All four are
        // Strings, so a wrong order would compile and silently swap the values.
        PersonRecord2 entity = new PersonRecord2(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // seyear
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // sem_start
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // sesem
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // sem_end
        );
        return entity;
    }

    /**
     * Overwrites all five fields of an existing instance, setting a field to null where the column
     * is NULL.
     */
    @Override
    public void readEntity(Cursor cursor, PersonRecord2 entity, int offset) {
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSeyear(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSemStart(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSesem(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSemEnd(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    /**
     * The rowid passed in is the new _id, which makes hasKey true for this object from now on.
     */
    @Override
    protected final Long updateKeyAfterInsert(PersonRecord2 entity, long rowId) {
        entity.setRecordId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(PersonRecord2 entity) {
        if (entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    /**
     * Expects a non-null entity; getKey is the variant that tolerates null.
     */
    @Override
    public boolean hasKey(PersonRecord2 entity) {
        return entity.getRecordId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
