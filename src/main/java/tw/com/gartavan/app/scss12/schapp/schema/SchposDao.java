/*
 * Stores RoleInfo entities in the SCHPOS table through greenDAO's AbstractDao, one row per
 * department id and position id with a position name. The Long key is held in the entity's
 * recordId, and the position name is read and written through getTitle and setTitle, so POS_NAME
 * has no matching field name on the entity. Binding and cursor reading both follow the column
 * order of createTable, and after an insert the new rowid is written back into recordId.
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
import app.model.RoleInfo;

/**
 * Maps school positions (RoleInfo) to SCHPOS.
 */
public class SchposDao extends AbstractDao<RoleInfo, Long> {

    public static final String TABLENAME = "SCHPOS";

    /**
     * Ordinals must match the column order in createTable, the bind indexes (ordinal plus one)
     * and the cursor offsets in readEntity.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Dept_id = new Property(1, String.class, "dept_id", false, "DEPT_ID");
        public final static Property Pos_id = new Property(2, String.class, "pos_id", false, "POS_ID");
        public final static Property Pos_name = new Property(3, String.class, "pos_name", false, "POS_NAME");
    }


    public SchposDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS is added only when ifNotExists is true; none of the text columns is NOT
        // NULL, so rows with missing values are accepted.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"SCHPOS\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DEPT_ID\" TEXT," + // 1: dept_id
                "\"POS_ID\" TEXT," + // 2: pos_id
                "\"POS_NAME\" TEXT);"); // 3: pos_name
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SCHPOS\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, RoleInfo entity) {
        // Clearing first ensures a null field binds as NULL on this reused statement rather than
        // keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String deptid = entity.getDeptId();
        if (deptid != null) {
            stmt.bindString(2, deptid);
        }

        String posid = entity.getPosId();
        if (posid != null) {
            stmt.bindString(3, posid);
        }

        // getTitle supplies POS_NAME at index 4, the Pos_name ordinal 3 plus one; readEntity
        // restores it with setTitle.
        String posname = entity.getTitle();
        if (posname != null) {
            stmt.bindString(4, posname);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, RoleInfo entity) {
        // Same positions as the SQLiteStatement overload, used when greenDAO works through its
        // DatabaseStatement wrapper.
        stmt.clearBindings();

        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String deptid = entity.getDeptId();
        if (deptid != null) {
            stmt.bindString(2, deptid);
        }

        String posid = entity.getPosId();
        if (posid != null) {
            stmt.bindString(3, posid);
        }

        String posname = entity.getTitle();
        if (posname != null) {
            stmt.bindString(4, posname);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key at the entity's first column; with offset 5 in a joined row that is cursor
        // column 5.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public RoleInfo readEntity(Cursor cursor, int offset) {
        // The constructor arguments follow column order, so pos_name is read from offset plus 3.
        RoleInfo entity = new RoleInfo(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // dept_id
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // pos_id
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // pos_name
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, RoleInfo entity, int offset) {
        // Sets all four fields, null included, so the entity mirrors the current row.
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDeptId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPosId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(RoleInfo entity, long rowId) {
        // The rowid equals _id, so after this recordId holds the key later updates and deletes
        // use.
        entity.setRecordId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(RoleInfo entity) {
        // A null entity yields a null key instead of an exception.
        if (entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(RoleInfo entity) {
        return entity.getRecordId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
