/*
 * Stores FavoriteItem objects in the CLASSMGT_FAVORITE SQLite table through greenDAO's
 * AbstractDao, as an autoincrement key plus three TEXT columns. The two bindValues overloads write
 * the fields into 1-based parameters, and the two readEntity forms read them back at the matching
 * cursor offsets. After an insert, updateKeyAfterInsert gives the entity its new id, and getKey
 * and hasKey report that id.
 */
package tw.com.gartavan.app.scss12.schapp.schema;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import app.model.FavoriteItem;
import app.model.DaoSession;

public class Classmgt_favoriteDao extends AbstractDao<FavoriteItem, Long> {

    /**
     * The SQL below uses its own literal copy of this name.
     */
    public static final String TABLENAME = "CLASSMGT_FAVORITE";

    /**
     * Each ordinal is the column position in createTable, the cursor offset in readEntity and,
     * plus one, the bind index in bindValues.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Idno = new Property(1, String.class, "idno", false, "IDNO");
        public final static Property Favorite_first = new Property(2, String.class, "favorite_first", false, "FAVORITE_FIRST");
        public final static Property Favorite_secend = new Property(3, String.class, "favorite_secend", false, "FAVORITE_SECEND");
    }


    public Classmgt_favoriteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Column order must match Properties, the bind indexes and the constructor order in readEntity.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"CLASSMGT_FAVORITE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"IDNO\" TEXT," + // 1: idno
                "\"FAVORITE_FIRST\" TEXT," + // 2: favorite_first
                "\"FAVORITE_SECEND\" TEXT);"); // 3: favorite_secend
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // IF EXISTS is added only when ifExists is true; without it, dropping an absent table
        // raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CLASSMGT_FAVORITE\"";
        db.execSQL(sql);
    }

    /**
     * Four parameters are bound at most, 1 to 4 in column order; for example favorite_first,
     * ordinal 2, binds to parameter 3.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, FavoriteItem entity) {
        // The statement is reused between entities, so bindings are cleared first; fields that are
        // null are skipped and stay SQL NULL.
        stmt.clearBindings();

        // A null id keeps parameter 1 NULL, and the AUTOINCREMENT key supplies one on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String idno = entity.getIdno();
        if (idno != null) {
            stmt.bindString(2, idno);
        }

        String favorite_first = entity.getFavoriteFirst();
        if (favorite_first != null) {
            stmt.bindString(3, favorite_first);
        }

        String favorite_secend = entity.getFavoriteSecend();
        if (favorite_secend != null) {
            stmt.bindString(4, favorite_secend);
        }
    }

    /**
     * Same bindings as the SQLiteStatement overload; a change to one must be made in the other.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, FavoriteItem entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String idno = entity.getIdno();
        if (idno != null) {
            stmt.bindString(2, idno);
        }

        String favorite_first = entity.getFavoriteFirst();
        if (favorite_first != null) {
            stmt.bindString(3, favorite_first);
        }

        String favorite_secend = entity.getFavoriteSecend();
        if (favorite_secend != null) {
            stmt.bindString(4, favorite_secend);
        }
    }

    /**
     * Gives null for a null entity, and otherwise the id, which is null before the first insert.
     */
    @Override
    public Long getKey(FavoriteItem entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Requires a non-null entity, since it calls getId directly.
     */
    @Override
    public boolean hasKey(FavoriteItem entity) {
        return entity.getId() != null;
    }

    /**
     * The constructor arguments run in column order; isNull maps SQL NULL to a Java null for each
     * column.
     */
    @Override
    public FavoriteItem readEntity(Cursor cursor, int offset) {
        FavoriteItem entity = new FavoriteItem(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // idno
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // favorite_first
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // favorite_secend
        );
        return entity;
    }

    /**
     * Fills an existing FavoriteItem through its setters from the same four offsets.
     */
    @Override
    public void readEntity(Cursor cursor, FavoriteItem entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIdno(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFavoriteFirst(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFavoriteSecend(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    /**
     * Only the key column at offset + 0 is read.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Copies the inserted row's id into the entity and returns it.
     */
    @Override
    protected final Long updateKeyAfterInsert(FavoriteItem entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }


}
