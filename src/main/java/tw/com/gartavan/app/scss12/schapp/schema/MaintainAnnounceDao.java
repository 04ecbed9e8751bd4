/*
 * Maps AnnounceRecord objects to rows of the MAINTAIN_ANNOUNCE SQLite table through greenDAO's
 * AbstractDao, with the same hook layout as the lesson DAO but only eight columns. An entity's
 * Long id is the _id key. A null id is written as NULL so SQLite assigns the row id, which
 * updateKeyAfterInsert then stores on the entity. Each other field is nullable, and a Java null
 * maps to SQL NULL on both write and read.
 */
package tw.com.gartavan.app.scss12.schapp.schema;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;

import org.greenrobot.greendao.database.DatabaseStatement;

import app.model.DaoSession;
import app.model.AnnounceRecord;

public class MaintainAnnounceDao extends AbstractDao<AnnounceRecord, Long> {

    /**
     * This name must equal the quoted table name used in createTable and dropTable, which repeat
     * it as literal text rather than using this constant.
     */
    public static final String TABLENAME = "MAINTAIN_ANNOUNCE";

    /**
     * Properties of entity AnnounceRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals here must match the createTable column order, the one-based binding indexes
         * (ordinal plus one) and the cursor offsets in readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Integer field in an INTEGER column. It is widened for bindLong on write and read back
         * with getInt.
         */
        public final static Property Table_id = new Property(1, Integer.class, "table_id", false, "TABLE_ID");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Content = new Property(3, String.class, "content", false, "CONTENT");
        public final static Property Sdate = new Property(4, String.class, "sdate", false, "SDATE");
        public final static Property Edate = new Property(5, String.class, "edate", false, "EDATE");
        public final static Property Block_sdate = new Property(6, String.class, "block_sdate", false, "BLOCK_SDATE");
        public final static Property Block_edate = new Property(7, String.class, "block_edate", false, "BLOCK_EDATE");
    }

    public MaintainAnnounceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // IF NOT EXISTS is added only on request, so repeated creation on an existing database
        // does not fail.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"MAINTAIN_ANNOUNCE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TABLE_ID\" INTEGER," + // 1: table_id
                "\"TITLE\" TEXT," + // 2: title
                "\"CONTENT\" TEXT," + // 3: content
                "\"SDATE\" TEXT," + // 4: sdate
                "\"EDATE\" TEXT," + // 5: edate
                "\"BLOCK_SDATE\" TEXT," + // 6: block_sdate
                "\"BLOCK_EDATE\" TEXT);"); // 7: block_edate
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MAINTAIN_ANNOUNCE\"";
        db.execSQL(sql);
    }

    /**
     * Binds the entity's values to a plain SQLite statement.
     */
    @Override
    protected final void bindValues(SQLiteStatement statement, AnnounceRecord entity) {
        // The statement is reused, so clearing resets every parameter to NULL. A null field
        // skipped below is then stored as NULL instead of the previous entity's value.
        statement.clearBindings();

        // A null id leaves the key column NULL, so SQLite assigns the next row id on insert. A set
        // id is written as given.
        Long id = entity.getId();
        if (id != null) {
            statement.bindLong(1, id);
        }

        Integer table_id = entity.getTableId();
        if (table_id != null) {
            statement.bindLong(2, table_id);
        }

        String title = entity.getTitle();
        if (title != null) {
            statement.bindString(3, title);
        }

        String content = entity.getContent();
        if (content != null) {
            statement.bindString(4, content);
        }

        String sdate = entity.getSdate();
        if (sdate != null) {
            statement.bindString(5, sdate);
        }

        String edate = entity.getEdate();
        if (edate != null) {
            statement.bindString(6, edate);
        }

        String block_sdate = entity.getBlockSdate();
        if (block_sdate != null) {
            statement.bindString(7, block_sdate);
        }

        String block_edate = entity.getBlockEdate();
        if (block_edate != null) {
            statement.bindString(8, block_edate);
        }
    }

    /**
     * Binds the entity's values to a database statement.
     */
    @Override
    protected final void bindValues(DatabaseStatement statement, AnnounceRecord entity) {
        // Same eight bindings as the SQLiteStatement overload but for greenDAO's DatabaseStatement
        // type. Both must stay identical so either write path stores the same row.
        statement.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            statement.bindLong(1, id);
        }

        Integer table_id = entity.getTableId();
        if (table_id != null) {
            statement.bindLong(2, table_id);
        }

        String title = entity.getTitle();
        if (title != null) {
            statement.bindString(3, title);
        }

        String content = entity.getContent();
        if (content != null) {
            statement.bindString(4, content);
        }

        String sdate = entity.getSdate();
        if (sdate != null) {
            statement.bindString(5, sdate);
        }

        String edate = entity.getEdate();
        if (edate != null) {
            statement.bindString(6, edate);
        }

        String block_sdate = entity.getBlockSdate();
        if (block_sdate != null) {
            statement.bindString(7, block_sdate);
        }

        String block_edate = entity.getBlockEdate();
        if (block_edate != null) {
            statement.bindString(8, block_edate);
        }
    }

    /**
     * Reads the key column at the given offset.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Only the first of the entity's columns is read. A NULL key yields null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Reads an entity from the cursor, starting at the given column.
     */
    @Override
    public AnnounceRecord readEntity(Cursor cursor, int offset) {
        // Field i is read at cursor column offset + i. For example, with offset 2 the title comes
        // from column 4 and block_edate from column 9. Each isNull test keeps NULL from turning
        // into 0 or into an empty value.
        AnnounceRecord entity = new AnnounceRecord(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // table_id
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // content
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // sdate
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // edate
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // block_sdate
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // block_edate
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AnnounceRecord entity, int offset) {
        // Overwrites every field of an existing entity from the row, setting null wherever the
        // column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTableId(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSdate(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setEdate(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setBlockSdate(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setBlockEdate(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }

    /**
     * Stores the row id of an insert as the entity's key.
     */
    @Override
    protected final Long updateKeyAfterInsert(AnnounceRecord entity, long rowId) {
        // Stores the SQLite-assigned row id as the id so later updates and deletes address this
        // row. The same value is returned as the key.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * Returns the entity's key, or null when there is no entity.
     */
    @Override
    public Long getKey(AnnounceRecord entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AnnounceRecord entity) {
        // True once an id has been set by the caller or by updateKeyAfterInsert.
        return entity.getId() != null;
    }

    /**
     * Entities of this table can be updated.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        // Allows the base class to issue UPDATE statements keyed on _id for these records.
        return true;
    }

}
