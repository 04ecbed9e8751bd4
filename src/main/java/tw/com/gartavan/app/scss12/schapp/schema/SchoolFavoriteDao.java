/*
 * Stores SchoolFavorite entities, each pairing an idno with a schno, in the SCHOOL_FAVORITE table
 * through greenDAO's AbstractDao. createTable defines an autoincrement _id plus two nullable text
 * columns, the bindValues overloads write an entity's three fields into a statement by position,
 * and the readEntity methods rebuild or refresh entities from cursor columns at the same
 * positions. The table has no uniqueness constraint on idno and schno, so inserting the same pair
 * twice stores two rows.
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
import app.model.SchoolFavorite;

/**
 * Maps a user's favourite schools (SchoolFavorite) to SCHOOL_FAVORITE.
 */
public class SchoolFavoriteDao extends AbstractDao<SchoolFavorite, Long> {

    public static final String TABLENAME = "SCHOOL_FAVORITE";

    /**
     * Ordinals must match the column order in createTable, the bind indexes (ordinal plus one)
     * and the cursor offsets in readEntity.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Idno = new Property(1, String.class, "idno", false, "IDNO");
        public final static Property Schno = new Property(2, String.class, "schno", false, "SCHNO");
    }


    public SchoolFavoriteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false the statement fails if the table already exists; true makes
        // repeat calls a no-op.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"SCHOOL_FAVORITE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"IDNO\" TEXT," + // 1: idno
                "\"SCHNO\" TEXT);"); // 2: schno
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SCHOOL_FAVORITE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SchoolFavorite entity) {
        // Clearing before binding makes a null idno or schno go in as NULL rather than the prior
        // entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Binding the id only when present lets an insert with a null id receive the next
            // autoincrement value.
            stmt.bindLong(1, id);
        }

        String idno = entity.getIdno();
        if (idno != null) {
            stmt.bindString(2, idno);
        }

        String schno = entity.getSchno();
        if (schno != null) {
            stmt.bindString(3, schno);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SchoolFavorite entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String idno = entity.getIdno();
        if (idno != null) {
            stmt.bindString(2, idno);
        }

        String schno = entity.getSchno();
        if (schno != null) {
            stmt.bindString(3, schno);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public SchoolFavorite readEntity(Cursor cursor, int offset) {
        // Reads columns offset, offset plus 1 and offset plus 2; a NULL column becomes a null
        // field rather than an empty string.
        SchoolFavorite entity = new SchoolFavorite(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // idno
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // schno
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SchoolFavorite entity, int offset) {
        // Every field is overwritten, including with null, so stale values do not remain after a
        // refresh.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIdno(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSchno(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(SchoolFavorite entity, long rowId) {
        // Writes the rowid SQLite assigned, equal to _id, back to the entity, so a favourite
        // inserted with a null id can be deleted by key right after.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(SchoolFavorite entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SchoolFavorite entity) {
        // A null id means no row has been stored for this entity yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
