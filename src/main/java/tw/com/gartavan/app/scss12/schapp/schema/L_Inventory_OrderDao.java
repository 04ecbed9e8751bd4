/*
 * Stores inventory order rows through greenDAO, using the same schema, binding and reading layout
 * as the other DAOs here. The difference is that the primitive long key is supplied by the caller
 * rather than by SQLite. Because the key is always bound, an insert writes the entity's own id
 * into _id, and hasKey always answers true, so greenDAO treats every entity as already keyed. Two
 * orders with the same id collide on the primary key, so callers must choose between insert and
 * insertOrReplace.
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
import app.model.LInventoryOrder;

/**
 * Maps inventory orders (LInventoryOrder) to L__INVENTORY__ORDER; the key is the server id, so it
 * is never null.
 */
public class L_Inventory_OrderDao extends AbstractDao<LInventoryOrder, Long> {

    /**
     * Must stay equal to the quoted literal in createTable and dropTable, which build their SQL
     * without reading this constant.
     */
    public static final String TABLENAME = "L__INVENTORY__ORDER";

    /**
     * Ordinals must match the column order in createTable, the bind indexes (ordinal plus one)
     * and the cursor offsets in readEntity.
     */
    public static class Properties {
        /**
         * A primitive long leaves no null key. The value written is whatever getId returns.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property Seyear = new Property(1, String.class, "seyear", false, "SEYEAR");
        public final static Property Sesem = new Property(2, String.class, "sesem", false, "SESEM");
        public final static Property Dates = new Property(3, String.class, "dates", false, "DATES");
        public final static Property Datee = new Property(4, String.class, "datee", false, "DATEE");
        public final static Property Fdates = new Property(5, String.class, "fdates", false, "FDATES");
        public final static Property Fdatee = new Property(6, String.class, "fdatee", false, "FDATEE");
        public final static Property Checkno = new Property(7, String.class, "checkno", false, "CHECKNO");
        public final static Property Name = new Property(8, String.class, "name", false, "NAME");
        public final static Property Place = new Property(9, String.class, "place", false, "PLACE");
        public final static Property Acc = new Property(10, String.class, "acc", false, "ACC");
        public final static Property Accitem = new Property(11, String.class, "accitem", false, "ACCITEM");
        public final static Property Accept = new Property(12, String.class, "accept", false, "ACCEPT");
    }


    public L_Inventory_OrderDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // _id is INTEGER PRIMARY KEY without AUTOINCREMENT, which makes it an alias of the SQLite
        // rowid. Combined with NOT NULL and explicit binding, each row's rowid is always the
        // entity's id.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"L__INVENTORY__ORDER\" (" +
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"SEYEAR\" TEXT," + // 1: seyear
                "\"SESEM\" TEXT," + // 2: sesem
                "\"DATES\" TEXT," + // 3: dates
                "\"DATEE\" TEXT," + // 4: datee
                "\"FDATES\" TEXT," + // 5: fdates
                "\"FDATEE\" TEXT," + // 6: fdatee
                "\"CHECKNO\" TEXT," + // 7: checkno
                "\"NAME\" TEXT," + // 8: name
                "\"PLACE\" TEXT," + // 9: place
                "\"ACC\" TEXT," + // 10: acc
                "\"ACCITEM\" TEXT," + // 11: accitem
                "\"ACCEPT\" TEXT);"); // 12: accept
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Removes the table and every stored order. With ifExists false, SQLite raises an error
        // when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"L__INVENTORY__ORDER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LInventoryOrder entity) {
        // Clearing matters because the statement is reused and parameters 2 to 13 are bound only
        // when their field is non-null.
        stmt.clearBindings();

        // Bound unconditionally, unlike the nullable text fields. This is why an insert never gets
        // an id chosen by SQLite.
        stmt.bindLong(1, entity.getId());

        String seyear = entity.getSeyear();
        if (seyear != null) {
            stmt.bindString(2, seyear);
        }

        String sesem = entity.getSesem();
        if (sesem != null) {
            stmt.bindString(3, sesem);
        }

        String dates = entity.getDates();
        if (dates != null) {
            stmt.bindString(4, dates);
        }

        String datee = entity.getDatee();
        if (datee != null) {
            stmt.bindString(5, datee);
        }

        String fdates = entity.getFdates();
        if (fdates != null) {
            stmt.bindString(6, fdates);
        }

        String fdatee = entity.getFdatee();
        if (fdatee != null) {
            stmt.bindString(7, fdatee);
        }

        String checkno = entity.getCheckno();
        if (checkno != null) {
            stmt.bindString(8, checkno);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(9, name);
        }

        String place = entity.getPlace();
        if (place != null) {
            stmt.bindString(10, place);
        }

        String acc = entity.getAcc();
        if (acc != null) {
            stmt.bindString(11, acc);
        }

        String accitem = entity.getAccitem();
        if (accitem != null) {
            stmt.bindString(12, accitem);
        }

        String accept = entity.getAccept();
        if (accept != null) {
            stmt.bindString(13, accept);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LInventoryOrder entity) {
        // Mirrors the SQLiteStatement overload for greenDAO's DatabaseStatement. Each getter must
        // keep the same index in both overloads.
        stmt.clearBindings();

        stmt.bindLong(1, entity.getId());

        String seyear = entity.getSeyear();
        if (seyear != null) {
            stmt.bindString(2, seyear);
        }

        String sesem = entity.getSesem();
        if (sesem != null) {
            stmt.bindString(3, sesem);
        }

        String dates = entity.getDates();
        if (dates != null) {
            stmt.bindString(4, dates);
        }

        String datee = entity.getDatee();
        if (datee != null) {
            stmt.bindString(5, datee);
        }

        String fdates = entity.getFdates();
        if (fdates != null) {
            stmt.bindString(6, fdates);
        }

        String fdatee = entity.getFdatee();
        if (fdatee != null) {
            stmt.bindString(7, fdatee);
        }

        String checkno = entity.getCheckno();
        if (checkno != null) {
            stmt.bindString(8, checkno);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(9, name);
        }

        String place = entity.getPlace();
        if (place != null) {
            stmt.bindString(10, place);
        }

        String acc = entity.getAcc();
        if (acc != null) {
            stmt.bindString(11, acc);
        }

        String accitem = entity.getAccitem();
        if (accitem != null) {
            stmt.bindString(12, accitem);
        }

        String accept = entity.getAccept();
        if (accept != null) {
            stmt.bindString(13, accept);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // There is no isNull check because the column is NOT NULL. offset selects this table's
        // first column within a possibly wider cursor.
        return cursor.getLong(offset + 0);
    }

    @Override
    public LInventoryOrder readEntity(Cursor cursor, int offset) {
        // The id is read directly with getLong, and the twelve text columns map NULL to null.
        LInventoryOrder entity = new LInventoryOrder(
                cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // seyear
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // sesem
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // dates
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // datee
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // fdates
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // fdatee
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // checkno
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // name
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // place
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // acc
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // accitem
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // accept
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, LInventoryOrder entity, int offset) {
        // Refreshes an existing entity in place. Every setter runs, so fields whose column is NULL
        // become null.
        entity.setId(cursor.getLong(offset + 0));
        entity.setSeyear(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSesem(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDates(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDatee(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFdates(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFdatee(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCheckno(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPlace(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setAcc(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setAccitem(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setAccept(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
    }

    /**
     * Because _id aliases the rowid, rowId equals the id that was bound. Example: inserting an
     * order with id 42 returns rowId 42, so setId(42) leaves the entity unchanged.
     */
    @Override
    protected final Long updateKeyAfterInsert(LInventoryOrder entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(LInventoryOrder entity) {
        // Boxes the primitive id. Only a null entity yields null.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(LInventoryOrder entity) {
        // Always returns true without inspecting the entity, because a long id cannot be absent.
        // As a result, greenDAO's save always takes its update path, so new orders must be written
        // with insert or insertOrReplace.
        return true;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
