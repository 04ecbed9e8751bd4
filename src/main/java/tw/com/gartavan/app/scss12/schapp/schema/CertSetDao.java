/*
 * Stores CertItem objects in the CERT_SET SQLite table through greenDAO's AbstractDao. The
 * entity's id goes in the autoincrement _id key and six text fields go in TEXT columns. Both
 * bindValues overloads write the fields into 1-based parameters in the same order in which
 * readEntity reads them back from cursor offsets. updateKeyAfterInsert copies the assigned row id
 * back into the entity after an insert.
 */
package tw.com.gartavan.app.scss12.schapp.schema;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import app.model.CertItem;
import app.model.DaoSession;

public class CertSetDao extends AbstractDao<CertItem, Long> {

    /**
     * createTable and dropTable spell the table name as a literal, so this constant and those
     * strings must change together.
     */
    public static final String TABLENAME = "CERT_SET";

    /**
     * Ordinals must match the column order in createTable and the cursor offsets in readEntity.
     */
    public static class Properties {
        /**
         * Apart from Id, which maps to _id, every property is a String stored in a TEXT column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Domain = new Property(1, String.class, "domain", false, "DOMAIN");
        /**
         * The path property and the PATH column are filled from getFilePath and setFilePath, not
         * from a getter named after the property.
         */
        public final static Property Path = new Property(2, String.class, "path", false, "PATH");
        public final static Property Md5 = new Property(3, String.class, "md5", false, "MD5");
        public final static Property Stime = new Property(4, String.class, "stime", false, "STIME");
        public final static Property Etime = new Property(5, String.class, "etime", false, "ETIME");
        public final static Property Modtime = new Property(6, String.class, "modtime", false, "MODTIME");
    }


    /**
     * Hands config and session to AbstractDao unchanged.
     */
    public CertSetDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Adding or reordering a column here requires the same change in Properties, both bindValues and readEntity.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"CERT_SET\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DOMAIN\" TEXT," + // 1: domain
                "\"PATH\" TEXT," + // 2: path
                "\"MD5\" TEXT," + // 3: md5
                "\"STIME\" TEXT," + // 4: stime
                "\"ETIME\" TEXT," + // 5: etime
                "\"MODTIME\" TEXT);"); // 6: modtime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists adds IF EXISTS, so dropping a missing table is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CERT_SET\"";
        db.execSQL(sql);
    }

    /**
     * Parameter n+1 carries property n; for example md5, ordinal 3, binds to parameter 4, and
     * readEntity reads it from offset + 3.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CertItem entity) {
        // The prepared statement is reused, so bindings are cleared first; any field that is null
        // below stays SQL NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        // When the id is null, parameter 1 stays NULL and the AUTOINCREMENT key chooses the id on
        // insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String domain = entity.getDomain();
        if (domain != null) {
            stmt.bindString(2, domain);
        }

        String path = entity.getFilePath();
        if (path != null) {
            stmt.bindString(3, path);
        }

        String md5 = entity.getMd5();
        if (md5 != null) {
            stmt.bindString(4, md5);
        }

        String stime = entity.getStime();
        if (stime != null) {
            stmt.bindString(5, stime);
        }

        String etime = entity.getEtime();
        if (etime != null) {
            stmt.bindString(6, etime);
        }

        String modtime = entity.getModtime();
        if (modtime != null) {
            stmt.bindString(7, modtime);
        }
    }

    /**
     * Must bind exactly what the SQLiteStatement overload binds, since greenDAO uses whichever
     * overload fits the statement type of the open database.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, CertItem entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String domain = entity.getDomain();
        if (domain != null) {
            stmt.bindString(2, domain);
        }

        String path = entity.getFilePath();
        if (path != null) {
            stmt.bindString(3, path);
        }

        String md5 = entity.getMd5();
        if (md5 != null) {
            stmt.bindString(4, md5);
        }

        String stime = entity.getStime();
        if (stime != null) {
            stmt.bindString(5, stime);
        }

        String etime = entity.getEtime();
        if (etime != null) {
            stmt.bindString(6, etime);
        }

        String modtime = entity.getModtime();
        if (modtime != null) {
            stmt.bindString(7, modtime);
        }
    }

    /**
     * A null entity yields a null key rather than an exception.
     */
    @Override
    public Long getKey(CertItem entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * The entity is dereferenced without a null check, so it must not be null; the result is true
     * only once an id is set.
     */
    @Override
    public boolean hasKey(CertItem entity) {
        return entity.getId() != null;
    }

    /**
     * Creates a CertItem from the row. The constructor arguments follow column order, and each
     * column is tested with isNull so that a NULL column arrives as a Java null.
     */
    @Override
    public CertItem readEntity(Cursor cursor, int offset) {
        CertItem entity = new CertItem(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // domain
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // path
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // md5
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // stime
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // etime
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // modtime
        );
        return entity;
    }

    /**
     * Overwrites all seven fields of an existing CertItem from the row, using the same offsets as
     * the constructor form.
     */
    @Override
    public void readEntity(Cursor cursor, CertItem entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDomain(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFilePath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMd5(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStime(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setEtime(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setModtime(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    /**
     * Reads only the key column, at offset + 0.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Stores the row id from the insert as the entity's id and returns it as the key.
     */
    @Override
    protected final Long updateKeyAfterInsert(CertItem entity, long rowId) {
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
