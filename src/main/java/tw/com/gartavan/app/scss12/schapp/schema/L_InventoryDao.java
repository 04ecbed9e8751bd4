/*
 * Stores inventory check rows in SQLite through greenDAO. createTable and dropTable manage the
 * schema, and the two bindValues overloads copy an entity's seventeen fields into a prepared
 * insert or update statement. The readEntity overloads turn a cursor row back into an entity. The
 * key is a nullable Long that SQLite fills on insert, and greenDAO then calls updateKeyAfterInsert
 * so the entity carries its new row id. getKey and hasKey then report that id for later updates
 * and deletes. Every member depends on one fixed column sequence shared by the schema text, the
 * binding code and the reading code.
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
import app.model.LInventory;

/**
 * Maps library inventory entries (LInventory) to L__INVENTORY; InventoryStore also reads it with
 * raw SQL by these column names.
 */
public class L_InventoryDao extends AbstractDao<LInventory, Long> {

    /**
     * Must stay equal to the quoted literal in createTable and dropTable, which build their SQL
     * without reading this constant.
     */
    public static final String TABLENAME = "L__INVENTORY";

    /**
     * Ordinals must match the column order in createTable, the bind indexes (ordinal plus one)
     * and the cursor offsets in readEntity.
     */
    public static class Properties {
        /**
         * A nullable Long key mapped to _id lets a new entity be inserted without an id and
         * receive one from SQLite.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Checkdate = new Property(1, String.class, "checkdate", false, "CHECKDATE");
        public final static Property Check_no = new Property(2, String.class, "check_no", false, "CHECK_NO");
        public final static Property Check_status = new Property(3, String.class, "check_status", false, "CHECK_STATUS");
        public final static Property Check_type = new Property(4, String.class, "check_type", false, "CHECK_TYPE");
        public final static Property Check_user = new Property(5, String.class, "check_user", false, "CHECK_USER");
        public final static Property No_book = new Property(6, String.class, "no_book", false, "NO_BOOK");
        public final static Property Bk_name = new Property(7, String.class, "bk_name", false, "BK_NAME");
        public final static Property Bk_grp = new Property(8, String.class, "bk_grp", false, "BK_GRP");
        public final static Property Bk_spe = new Property(9, String.class, "bk_spe", false, "BK_SPE");
        public final static Property Bk_index = new Property(10, String.class, "bk_index", false, "BK_INDEX");
        public final static Property Bk_place = new Property(11, String.class, "bk_place", false, "BK_PLACE");
        public final static Property Bk_status = new Property(12, String.class, "bk_status", false, "BK_STATUS");
        public final static Property Inv_time = new Property(13, String.class, "inv_time", false, "INV_TIME");
        /**
         * INV_ID is the only column besides _id stored as INTEGER. It is bound with bindLong and
         * read with getLong, so changing its type means editing both binders and both readers.
         */
        public final static Property Inv_id = new Property(14, Long.class, "inv_id", false, "INV_ID");
        public final static Property Boxid = new Property(15, String.class, "boxid", false, "BOXID");
        public final static Property Shelf = new Property(16, String.class, "shelf", false, "SHELF");
    }


    public L_InventoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, SQLite leaves an existing table untouched, so columns added to
        // this statement later do not reach an already created table through this call.
        // AUTOINCREMENT on _id means SQLite never reuses the id of a deleted row.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"L__INVENTORY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CHECKDATE\" TEXT," + // 1: checkdate
                "\"CHECK_NO\" TEXT," + // 2: check_no
                "\"CHECK_STATUS\" TEXT," + // 3: check_status
                "\"CHECK_TYPE\" TEXT," + // 4: check_type
                "\"CHECK_USER\" TEXT," + // 5: check_user
                "\"NO_BOOK\" TEXT," + // 6: no_book
                "\"BK_NAME\" TEXT," + // 7: bk_name
                "\"BK_GRP\" TEXT," + // 8: bk_grp
                "\"BK_SPE\" TEXT," + // 9: bk_spe
                "\"BK_INDEX\" TEXT," + // 10: bk_index
                "\"BK_PLACE\" TEXT," + // 11: bk_place
                "\"BK_STATUS\" TEXT," + // 12: bk_status
                "\"INV_TIME\" TEXT," + // 13: inv_time
                "\"INV_ID\" INTEGER," + // 14: inv_id
                "\"BOXID\" TEXT," + // 15: boxid
                "\"SHELF\" TEXT);"); // 16: shelf
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Removes the table with every stored row. With ifExists false, SQLite raises an error
        // when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"L__INVENTORY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LInventory entity) {
        // greenDAO reuses compiled statements across entities. Clearing first resets every
        // parameter to NULL, so a field that is null on this entity does not keep the previous
        // entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id is left unbound and so stays NULL, which lets SQLite assign the next
        // AUTOINCREMENT value on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String checkdate = entity.getCheckdate();
        if (checkdate != null) {
            stmt.bindString(2, checkdate);
        }

        String checkno = entity.getCheckNo();
        if (checkno != null) {
            stmt.bindString(3, checkno);
        }

        String checkstatus = entity.getCheckStatus();
        if (checkstatus != null) {
            stmt.bindString(4, checkstatus);
        }

        String checktype = entity.getCheckType();
        if (checktype != null) {
            stmt.bindString(5, checktype);
        }

        String checkuser = entity.getCheckUser();
        if (checkuser != null) {
            stmt.bindString(6, checkuser);
        }

        String nobook = entity.getNoBook();
        if (nobook != null) {
            stmt.bindString(7, nobook);
        }

        String bkname = entity.getBkName();
        if (bkname != null) {
            stmt.bindString(8, bkname);
        }

        String bkgrp = entity.getBkGrp();
        if (bkgrp != null) {
            stmt.bindString(9, bkgrp);
        }

        String bkspe = entity.getBkSpe();
        if (bkspe != null) {
            stmt.bindString(10, bkspe);
        }

        String bkindex = entity.getBkIndex();
        if (bkindex != null) {
            stmt.bindString(11, bkindex);
        }

        String bkplace = entity.getBkPlace();
        if (bkplace != null) {
            stmt.bindString(12, bkplace);
        }

        String bkstatus = entity.getBkStatus();
        if (bkstatus != null) {
            stmt.bindString(13, bkstatus);
        }

        String invtime = entity.getInvTime();
        if (invtime != null) {
            stmt.bindString(14, invtime);
        }

        // inv_id is a boxed Long. When it is null, parameter 15 stays NULL instead of being bound
        // as 0.
        Long invid = entity.getInvId();
        if (invid != null) {
            stmt.bindLong(15, invid);
        }

        String boxid = entity.getBoxid();
        if (boxid != null) {
            stmt.bindString(16, boxid);
        }

        // Index 17 is the last placeholder and pairs with SHELF. Adding a column means adding a
        // new index after it here and in the other overload.
        String shelf = entity.getShelf();
        if (shelf != null) {
            stmt.bindString(17, shelf);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LInventory entity) {
        // Performs the same binding as the SQLiteStatement overload, through greenDAO's database
        // wrapper. Both overloads must be edited together, or writes through one path would store
        // fields in different columns than writes through the other.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String checkdate = entity.getCheckdate();
        if (checkdate != null) {
            stmt.bindString(2, checkdate);
        }

        String checkno = entity.getCheckNo();
        if (checkno != null) {
            stmt.bindString(3, checkno);
        }

        String checkstatus = entity.getCheckStatus();
        if (checkstatus != null) {
            stmt.bindString(4, checkstatus);
        }

        String checktype = entity.getCheckType();
        if (checktype != null) {
            stmt.bindString(5, checktype);
        }

        String checkuser = entity.getCheckUser();
        if (checkuser != null) {
            stmt.bindString(6, checkuser);
        }

        String nobook = entity.getNoBook();
        if (nobook != null) {
            stmt.bindString(7, nobook);
        }

        String bkname = entity.getBkName();
        if (bkname != null) {
            stmt.bindString(8, bkname);
        }

        String bkgrp = entity.getBkGrp();
        if (bkgrp != null) {
            stmt.bindString(9, bkgrp);
        }

        String bkspe = entity.getBkSpe();
        if (bkspe != null) {
            stmt.bindString(10, bkspe);
        }

        String bkindex = entity.getBkIndex();
        if (bkindex != null) {
            stmt.bindString(11, bkindex);
        }

        String bkplace = entity.getBkPlace();
        if (bkplace != null) {
            stmt.bindString(12, bkplace);
        }

        String bkstatus = entity.getBkStatus();
        if (bkstatus != null) {
            stmt.bindString(13, bkstatus);
        }

        String invtime = entity.getInvTime();
        if (invtime != null) {
            stmt.bindString(14, invtime);
        }

        Long invid = entity.getInvId();
        if (invid != null) {
            stmt.bindLong(15, invid);
        }

        String boxid = entity.getBoxid();
        if (boxid != null) {
            stmt.bindString(16, boxid);
        }

        String shelf = entity.getShelf();
        if (shelf != null) {
            stmt.bindString(17, shelf);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column. offset is nonzero when this table's columns follow another
        // table's columns in a joined cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public LInventory readEntity(Cursor cursor, int offset) {
        // isNull is checked before getLong, so a NULL id or inv_id becomes Java null instead of a
        // number. Text columns are treated the same way for uniformity.
        LInventory entity = new LInventory(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // checkdate
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // check_no
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // check_status
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // check_type
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // check_user
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // no_book
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // bk_name
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // bk_grp
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // bk_spe
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // bk_index
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // bk_place
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // bk_status
                cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // inv_time
                cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // inv_id
                cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // boxid
                cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16) // shelf
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, LInventory entity, int offset) {
        // Overwrites every field of an existing entity in place. Fields whose column is NULL are
        // set to null, so no stale value survives a refresh.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCheckdate(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCheckNo(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCheckStatus(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCheckType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCheckUser(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setNoBook(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setBkName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setBkGrp(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setBkSpe(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setBkIndex(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setBkPlace(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setBkStatus(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setInvTime(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setInvId(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setBoxid(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setShelf(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
    }

    /**
     * SQLite returns the new row id after an insert. Writing it into the entity makes hasKey true,
     * so a later save takes the update path for that row. Example: inserting an entity with a null
     * id into a new, empty table yields rowId 1, and the entity's id becomes 1.
     */
    @Override
    protected final Long updateKeyAfterInsert(LInventory entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(LInventory entity) {
        // A null entity gives a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(LInventory entity) {
        // Unlike getKey, this dereferences the entity, so the argument must not be null.
        return entity.getId() != null;
    }

    /**
     * Returning true lets greenDAO's update methods accept this entity type.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
