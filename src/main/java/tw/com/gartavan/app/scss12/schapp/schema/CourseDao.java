/*
 * Stores CourseEntity objects in the COURSE SQLite table through greenDAO's AbstractDao: an
 * autoincrement _id key plus eight String fields in TEXT columns. The two bindValues overloads
 * write the fields into parameters 1 to 9, and the two readEntity forms read them back from cursor
 * offsets 0 to 8 in the same order. After an insert, greenDAO calls updateKeyAfterInsert to put
 * the generated id into the entity, and getKey and hasKey then report it.
 */
package tw.com.gartavan.app.scss12.schapp.schema;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import app.model.CourseEntity;
import app.model.DaoSession;

public class CourseDao extends AbstractDao<CourseEntity, Long> {

    /**
     * createTable and dropTable write the table name as a literal rather than using this constant.
     */
    public static final String TABLENAME = "COURSE";

    /**
     * Every property except Id is a String stored as TEXT. Each ordinal gives the column position
     * and the cursor offset, and plus one gives the bind index.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Domain_id = new Property(2, String.class, "domain_id", false, "DOMAIN_ID");
        public final static Property Domain2_id = new Property(3, String.class, "domain2_id", false, "DOMAIN2_ID");
        public final static Property No = new Property(4, String.class, "no", false, "NO");
        public final static Property Lib = new Property(5, String.class, "lib", false, "LIB");
        public final static Property Hours = new Property(6, String.class, "hours", false, "HOURS");
        public final static Property Memo = new Property(7, String.class, "memo", false, "MEMO");
        public final static Property Cno = new Property(8, String.class, "cno", false, "CNO");
    }


    /**
     * Passes config and session straight to AbstractDao.
     */
    public CourseDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The nine columns here must keep the same order as Properties, the binds in both bindValues, and
        // readEntity.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"COURSE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"DOMAIN_ID\" TEXT," + // 2: domain_id
                "\"DOMAIN2_ID\" TEXT," + // 3: domain2_id
                "\"NO\" TEXT," + // 4: no
                "\"LIB\" TEXT," + // 5: lib
                "\"HOURS\" TEXT," + // 6: hours
                "\"MEMO\" TEXT," + // 7: memo
                "\"CNO\" TEXT);"); // 8: cno
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, this fails if the table is absent; with true, it does nothing in
        // that case.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"COURSE\"";
        db.execSQL(sql);
    }

    /**
     * Each field binds at its ordinal plus one; for example hours, ordinal 6, binds to parameter 7
     * and is read back from offset + 6.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CourseEntity entity) {
        // The same statement object serves many entities, so old values are cleared first; each
        // null field is then left unbound and written as SQL NULL.
        stmt.clearBindings();

        // Leaving parameter 1 NULL for a new entity lets the AUTOINCREMENT column choose its id.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String domain_id = entity.getDomainId();
        if (domain_id != null) {
            stmt.bindString(3, domain_id);
        }

        String domain2_id = entity.getDomain2Id();
        if (domain2_id != null) {
            stmt.bindString(4, domain2_id);
        }

        String no = entity.getNo();
        if (no != null) {
            stmt.bindString(5, no);
        }

        String lib = entity.getLib();
        if (lib != null) {
            stmt.bindString(6, lib);
        }

        String hours = entity.getHours();
        if (hours != null) {
            stmt.bindString(7, hours);
        }

        String memo = entity.getMemo();
        if (memo != null) {
            stmt.bindString(8, memo);
        }

        String cno = entity.getCno();
        if (cno != null) {
            stmt.bindString(9, cno);
        }
    }

    /**
     * Mirrors the SQLiteStatement overload bind for bind. If they differ, a row's fields would
     * depend on which statement type greenDAO used to write it.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, CourseEntity entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String domain_id = entity.getDomainId();
        if (domain_id != null) {
            stmt.bindString(3, domain_id);
        }

        String domain2_id = entity.getDomain2Id();
        if (domain2_id != null) {
            stmt.bindString(4, domain2_id);
        }

        String no = entity.getNo();
        if (no != null) {
            stmt.bindString(5, no);
        }

        String lib = entity.getLib();
        if (lib != null) {
            stmt.bindString(6, lib);
        }

        String hours = entity.getHours();
        if (hours != null) {
            stmt.bindString(7, hours);
        }

        String memo = entity.getMemo();
        if (memo != null) {
            stmt.bindString(8, memo);
        }

        String cno = entity.getCno();
        if (cno != null) {
            stmt.bindString(9, cno);
        }
    }

    /**
     * Returns null when given a null entity, and otherwise the id, which stays null until the
     * entity is inserted.
     */
    @Override
    public Long getKey(CourseEntity entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Calls getId directly, so the entity must be non-null.
     */
    @Override
    public boolean hasKey(CourseEntity entity) {
        return entity.getId() != null;
    }

    /**
     * Constructs a CourseEntity from nine columns starting at offset. For example, with the
     * entity's columns at offset 3 of a joined cursor, the cno column is cursor index 11. A NULL
     * column becomes a Java null through isNull.
     */
    @Override
    public CourseEntity readEntity(Cursor cursor, int offset) {
        CourseEntity entity = new CourseEntity(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // domain_id
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // domain2_id
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // no
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // lib
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // hours
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // memo
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // cno
        );
        return entity;
    }

    /**
     * Overwrites all nine fields of an existing instance in the same order as the constructor
     * form.
     */
    @Override
    public void readEntity(Cursor cursor, CourseEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDomainId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDomain2Id(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setNo(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLib(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setHours(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMemo(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCno(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
    }

    /**
     * Reads only the key at offset + 0, giving null when that column is NULL.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * The row id SQLite returns for the insert becomes the entity's id, since _id is an INTEGER
     * PRIMARY KEY.
     */
    @Override
    protected final Long updateKeyAfterInsert(CourseEntity entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * Always true for this DAO.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }


}
