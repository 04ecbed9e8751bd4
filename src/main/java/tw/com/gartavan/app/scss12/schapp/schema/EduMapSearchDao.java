/*
 * Persists MapSearchEntity records in the EDU_MAP_SEARCH SQLite table through greenDAO's
 * AbstractDao, which runs the statements and queries and calls back into this class. Writes go
 * from entity getters through bindValues into a prepared statement, at parameter ordinal plus one.
 * Reads go from a cursor through readEntity, at offset plus ordinal. Properties, createTable, the
 * bind indexes and the cursor offsets share one column layout, so a column change must touch all
 * four, and createTable must run before the first insert or query.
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
import app.model.MapSearchEntity;

/**
 * Maps education-map search history (MapSearchEntity) to EDU_MAP_SEARCH.
 */
public class EduMapSearchDao extends AbstractDao<MapSearchEntity, Long> {

    /**
     * Kept equal to the quoted table name in createTable and dropTable, so raw SQL built from this
     * constant reaches the same table.
     */
    public static final String TABLENAME = "EDU_MAP_SEARCH";

    /**
     * Ordinals must match the column order in createTable, the bind indexes (ordinal plus one)
     * and the cursor offsets in readEntity.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Date = new Property(1, String.class, "date", false, "DATE");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property No = new Property(3, String.class, "no", false, "NO");
        public final static Property Quantity = new Property(4, String.class, "quantity", false, "QUANTITY");
        public final static Property Type = new Property(5, String.class, "type", false, "TYPE");
        public final static Property Uuid = new Property(6, String.class, "uuid", false, "UUID");
    }


    public EduMapSearchDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // AUTOINCREMENT makes SQLite hand out ids that are never reused after a row is deleted.
        // Passing ifNotExists as true lets this run against a database that already has the table
        // without failing.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"EDU_MAP_SEARCH\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DATE\" TEXT," + // 1: date
                "\"NAME\" TEXT," + // 2: name
                "\"NO\" TEXT," + // 3: no
                "\"QUANTITY\" TEXT," + // 4: quantity
                "\"TYPE\" TEXT," + // 5: type
                "\"UUID\" TEXT);"); // 6: uuid
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EDU_MAP_SEARCH\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MapSearchEntity entity) {
        // The compiled statement is reused for every entity, so bindings are cleared first;
        // otherwise a null field would keep the value bound for the previous entity instead of
        // becoming NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, which SQLite treats as NULL, so an insert gets a
        // fresh _id; a set id is written as it is.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(2, date);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String no = entity.getNo();
        if (no != null) {
            stmt.bindString(4, no);
        }

        String quantity = entity.getQuantity();
        if (quantity != null) {
            stmt.bindString(5, quantity);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(6, type);
        }

        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(7, uuid);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MapSearchEntity entity) {
        // Same bindings for greenDAO's Database wrapper statement. Both overloads must keep
        // identical indexes, or rows written through one path would be read back with values
        // shifted between columns.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(2, date);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String no = entity.getNo();
        if (no != null) {
            stmt.bindString(4, no);
        }

        String quantity = entity.getQuantity();
        if (quantity != null) {
            stmt.bindString(5, quantity);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(6, type);
        }

        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(7, uuid);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column, so the DAO can identify the row before building a whole
        // entity. Id has ordinal 0, which is why it is read from offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public MapSearchEntity readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor: with three columns of another
        // table ahead, offset 3 reads id from column 3 and uuid from column 9. NULL columns stay
        // null rather than becoming 0 or an empty string.
        MapSearchEntity entity = new MapSearchEntity(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // date
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // no
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // quantity
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // type
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // uuid
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, MapSearchEntity entity, int offset) {
        // Refills an existing instance in place, overwriting every field and setting to null each
        // one whose column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDate(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNo(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setQuantity(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUuid(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    @Override
    protected final Long updateKeyAfterInsert(MapSearchEntity entity, long rowId) {
        // Receives the row id SQLite assigned on insert and writes it into the entity, so a later
        // update or delete of the same object finds its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(MapSearchEntity entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MapSearchEntity entity) {
        // A set id marks the entity as already stored; AbstractDao.save uses this to choose update
        // over insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
