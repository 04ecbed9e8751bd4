/*
 * Stores DeptInfo entities in the SCHDEPT table through greenDAO's AbstractDao, with four text
 * columns after the autoincrement _id key. The entity's key lives in its recordId field:
 * bindValues, readKey, readEntity, updateKeyAfterInsert, getKey and hasKey all go through
 * getRecordId and setRecordId, so that pair is what the base class uses to tell stored rows from
 * new ones. Inserts bind fields by position, reads take them back from cursor columns at the same
 * positions, and the row id SQLite assigns on insert is written back into the entity.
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
import app.model.DeptInfo;

/**
 * Maps school departments (DeptInfo) to SCHDEPT.
 */
public class SchdeptDao extends AbstractDao<DeptInfo, Long> {

    public static final String TABLENAME = "SCHDEPT";

    /**
     * Ordinals must match the column order in createTable, the bind indexes (ordinal plus one)
     * and the cursor offsets in readEntity.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Dept_id = new Property(1, String.class, "dept_id", false, "DEPT_ID");
        public final static Property Dept_name = new Property(2, String.class, "dept_name", false, "DEPT_NAME");
        public final static Property Uidno = new Property(3, String.class, "uidno", false, "UIDNO");
        public final static Property Status = new Property(4, String.class, "status", false, "STATUS");
    }


    public SchdeptDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // ifNotExists adds IF NOT EXISTS so the call does nothing when SCHDEPT already exists;
        // every column except _id accepts NULL.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"SCHDEPT\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DEPT_ID\" TEXT," + // 1: dept_id
                "\"DEPT_NAME\" TEXT," + // 2: dept_name
                "\"UIDNO\" TEXT," + // 3: uidno
                "\"STATUS\" TEXT);"); // 4: status
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SCHDEPT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DeptInfo entity) {
        // Clearing first makes any null field below bind as NULL instead of a value left from the
        // previous entity on this reused statement.
        stmt.clearBindings();

        // The key comes from recordId; a null value leaves parameter 1 unbound, so an insert gets
        // a fresh autoincrement _id.
        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String deptid = entity.getDeptId();
        if (deptid != null) {
            stmt.bindString(2, deptid);
        }

        // getName fills DEPT_NAME at index 3, the Dept_name ordinal 2 plus one.
        String deptname = entity.getName();
        if (deptname != null) {
            stmt.bindString(3, deptname);
        }

        String uidno = entity.getUidno();
        if (uidno != null) {
            stmt.bindString(4, uidno);
        }

        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(5, status);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DeptInfo entity) {
        // Mirrors the SQLiteStatement overload for greenDAO's DatabaseStatement; both must bind
        // the same values at the same indexes.
        stmt.clearBindings();

        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String deptid = entity.getDeptId();
        if (deptid != null) {
            stmt.bindString(2, deptid);
        }

        String deptname = entity.getName();
        if (deptname != null) {
            stmt.bindString(3, deptname);
        }

        String uidno = entity.getUidno();
        if (uidno != null) {
            stmt.bindString(4, uidno);
        }

        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(5, status);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DeptInfo readEntity(Cursor cursor, int offset) {
        // Column index is offset plus ordinal, so with offset 0 status is column 4, and with
        // offset 2 it is column 6.
        DeptInfo entity = new DeptInfo(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // dept_id
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // dept_name
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // uidno
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // status
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DeptInfo entity, int offset) {
        // Replaces every field, writing null for NULL columns, so the entity afterwards matches
        // the row exactly.
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDeptId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUidno(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStatus(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(DeptInfo entity, long rowId) {
        // Stores the new rowid, which equals _id, in recordId so later updates and deletes target
        // this row.
        entity.setRecordId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DeptInfo entity) {
        if (entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DeptInfo entity) {
        // A null recordId marks an entity that has not been inserted.
        return entity.getRecordId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
