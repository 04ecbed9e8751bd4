/*
 * Stores repair request records in thirty columns through greenDAO. The mapping is not name for
 * name. The key _id holds the entity's recordId, TABLE_ID holds what getId returns, and many
 * columns take differently named accessors, such as DATA_TIME from createTime, TEAID1 from
 * ownerId, MEMO from content and MONEY from fee. An insert leaves a null recordId unbound so
 * SQLite assigns it, then updateKeyAfterInsert copies the row id back. getKey and hasKey work only
 * on recordId, never on getId. Four numeric columns are NOT NULL primitives that are always bound,
 * while every text column may be NULL.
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
import app.model.MaintainRecord;

/**
 * Maps repair requests (MaintainRecord) to MAINTAIN; columns are named after the server keys, and the
 * server id is kept in TABLE_ID apart from the local key.
 */
public class MaintainDao extends AbstractDao<MaintainRecord, Long> {

    /**
     * Must stay equal to the quoted literal in createTable and dropTable, which build their SQL
     * without reading this constant.
     */
    public static final String TABLENAME = "MAINTAIN";

    /**
     * Ordinals must match the column order in createTable, the bind indexes (ordinal plus one)
     * and the cursor offsets in readEntity.
     */
    public static class Properties {
        /**
         * The property named id maps to _id, which holds recordId. A query on Properties.Id
         * therefore filters by this key, not by the value of getId.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Holds the value of getId. It is a primitive long under NOT NULL, so it is always bound
         * and read back without a null check.
         */
        public final static Property Table_id = new Property(1, long.class, "table_id", false, "TABLE_ID");
        public final static Property Data_time = new Property(2, String.class, "data_time", false, "DATA_TIME");
        /**
         * TEAID1 and TEAID2 are int properties. They are widened and bound through bindLong, then
         * read back with getInt.
         */
        public final static Property Teaid1 = new Property(3, int.class, "teaid1", false, "TEAID1");
        public final static Property No = new Property(4, String.class, "no", false, "NO");
        public final static Property Lib_id = new Property(5, String.class, "lib_id", false, "LIB_ID");
        public final static Property Mod = new Property(6, String.class, "mod", false, "MOD");
        public final static Property Handle = new Property(7, String.class, "handle", false, "HANDLE");
        public final static Property Damage = new Property(8, String.class, "damage", false, "DAMAGE");
        public final static Property Damage_place = new Property(9, String.class, "damage_place", false, "DAMAGE_PLACE");
        public final static Property Damage_count = new Property(10, String.class, "damage_count", false, "DAMAGE_COUNT");
        public final static Property Damage_unit = new Property(11, String.class, "damage_unit", false, "DAMAGE_UNIT");
        public final static Property Teaid2 = new Property(12, int.class, "teaid2", false, "TEAID2");
        public final static Property Repair_time = new Property(13, String.class, "repair_time", false, "REPAIR_TIME");
        public final static Property Memo = new Property(14, String.class, "memo", false, "MEMO");
        /**
         * F_ID stores getFactoryId as a NOT NULL long at index 15.
         */
        public final static Property F_id = new Property(15, long.class, "f_id", false, "F_ID");
        public final static Property Source = new Property(16, String.class, "source", false, "SOURCE");
        public final static Property Money = new Property(17, String.class, "money", false, "MONEY");
        public final static Property Ap_unit = new Property(18, String.class, "ap_unit", false, "AP_UNIT");
        public final static Property Ap_name = new Property(19, String.class, "ap_name", false, "AP_NAME");
        public final static Property Fix_name = new Property(20, String.class, "fix_name", false, "FIX_NAME");
        public final static Property Fact_name = new Property(21, String.class, "fact_name", false, "FACT_NAME");
        public final static Property Fix_time = new Property(22, String.class, "fix_time", false, "FIX_TIME");
        public final static Property Area_id = new Property(23, String.class, "area_id", false, "AREA_ID");
        public final static Property Ap_mail = new Property(24, String.class, "ap_mail", false, "AP_MAIL");
        public final static Property File1 = new Property(25, String.class, "file1", false, "FILE1");
        public final static Property Filedir1 = new Property(26, String.class, "filedir1", false, "FILEDIR1");
        public final static Property Feel = new Property(27, String.class, "feel", false, "FEEL");
        public final static Property Feel_memo = new Property(28, String.class, "feel_memo", false, "FEEL_MEMO");
        public final static Property Replier = new Property(29, String.class, "replier", false, "REPLIER");
    }


    public MaintainDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // AUTOINCREMENT keeps SQLite from reusing the key of a deleted request. The four INTEGER
        // NOT NULL columns match the four primitive fields that bindValues binds on every call.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"MAINTAIN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TABLE_ID\" INTEGER NOT NULL ," + // 1: table_id
                "\"DATA_TIME\" TEXT," + // 2: data_time
                "\"TEAID1\" INTEGER NOT NULL ," + // 3: teaid1
                "\"NO\" TEXT," + // 4: no
                "\"LIB_ID\" TEXT," + // 5: lib_id
                "\"MOD\" TEXT," + // 6: mod
                "\"HANDLE\" TEXT," + // 7: handle
                "\"DAMAGE\" TEXT," + // 8: damage
                "\"DAMAGE_PLACE\" TEXT," + // 9: damage_place
                "\"DAMAGE_COUNT\" TEXT," + // 10: damage_count
                "\"DAMAGE_UNIT\" TEXT," + // 11: damage_unit
                "\"TEAID2\" INTEGER NOT NULL ," + // 12: teaid2
                "\"REPAIR_TIME\" TEXT," + // 13: repair_time
                "\"MEMO\" TEXT," + // 14: memo
                "\"F_ID\" INTEGER NOT NULL ," + // 15: f_id
                "\"SOURCE\" TEXT," + // 16: source
                "\"MONEY\" TEXT," + // 17: money
                "\"AP_UNIT\" TEXT," + // 18: ap_unit
                "\"AP_NAME\" TEXT," + // 19: ap_name
                "\"FIX_NAME\" TEXT," + // 20: fix_name
                "\"FACT_NAME\" TEXT," + // 21: fact_name
                "\"FIX_TIME\" TEXT," + // 22: fix_time
                "\"AREA_ID\" TEXT," + // 23: area_id
                "\"AP_MAIL\" TEXT," + // 24: ap_mail
                "\"FILE1\" TEXT," + // 25: file1
                "\"FILEDIR1\" TEXT," + // 26: filedir1
                "\"FEEL\" TEXT," + // 27: feel
                "\"FEEL_MEMO\" TEXT," + // 28: feel_memo
                "\"REPLIER\" TEXT);"); // 29: replier
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Removes the table and every stored request. With ifExists false, SQLite raises an error
        // when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MAINTAIN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MaintainRecord entity) {
        // greenDAO reuses statements, and nullable text parameters are skipped when null. Clearing
        // leaves those parameters NULL rather than holding the previous record's values.
        stmt.clearBindings();

        // getRecordId, not getId, supplies the key. A null value leaves _id unbound so SQLite
        // picks it, which marks a record that has not been inserted.
        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Parameter 2 is TABLE_ID, filled from getId. It is always bound because the field is
        // primitive.
        stmt.bindLong(2, entity.getId());

        String datatime = entity.getCreateTime();
        if (datatime != null) {
            stmt.bindString(3, datatime);
        }

        // getOwnerId goes to TEAID1 as parameter 4.
        stmt.bindLong(4, entity.getOwnerId());

        String no = entity.getNo();
        if (no != null) {
            stmt.bindString(5, no);
        }

        String libid = entity.getLibNo();
        if (libid != null) {
            stmt.bindString(6, libid);
        }

        // From here on, accessor and column names differ: methodNo goes to MOD, statusNo to
        // HANDLE, itemName to DAMAGE, location to DAMAGE_PLACE, and damageValue to DAMAGE_COUNT.
        String mod = entity.getMethodNo();
        if (mod != null) {
            stmt.bindString(7, mod);
        }

        String handle = entity.getStatusNo();
        if (handle != null) {
            stmt.bindString(8, handle);
        }

        String damage = entity.getItemName();
        if (damage != null) {
            stmt.bindString(9, damage);
        }

        String damageplace = entity.getLocation();
        if (damageplace != null) {
            stmt.bindString(10, damageplace);
        }

        String damagecount = entity.getDamageValue();
        if (damagecount != null) {
            stmt.bindString(11, damagecount);
        }

        String damageunit = entity.getDamageUnit();
        if (damageunit != null) {
            stmt.bindString(12, damageunit);
        }

        // TEAID2 is primitive and always bound, so no stored record has NULL in that column.
        stmt.bindLong(13, entity.getTeaid2());

        String repairtime = entity.getRepairTime();
        if (repairtime != null) {
            stmt.bindString(14, repairtime);
        }

        String memo = entity.getContent();
        if (memo != null) {
            stmt.bindString(15, memo);
        }

        // factoryId is bound to F_ID as parameter 16.
        stmt.bindLong(16, entity.getFactoryId());

        String source = entity.getSource();
        if (source != null) {
            stmt.bindString(17, source);
        }

        String money = entity.getFee();
        if (money != null) {
            stmt.bindString(18, money);
        }

        String apunit = entity.getApUnit();
        if (apunit != null) {
            stmt.bindString(19, apunit);
        }

        // getName fills AP_NAME, and the next block's getFixerId fills FIX_NAME, a text column.
        String apname = entity.getName();
        if (apname != null) {
            stmt.bindString(20, apname);
        }

        String fixname = entity.getFixerId();
        if (fixname != null) {
            stmt.bindString(21, fixname);
        }

        String factname = entity.getFactName();
        if (factname != null) {
            stmt.bindString(22, factname);
        }

        String fixtime = entity.getFinishTime();
        if (fixtime != null) {
            stmt.bindString(23, fixtime);
        }

        String areaid = entity.getAreaId();
        if (areaid != null) {
            stmt.bindString(24, areaid);
        }

        // mailAddress goes to AP_MAIL, followed by photo to FILE1 and replyPhoto to FILEDIR1.
        String apmail = entity.getMailAddress();
        if (apmail != null) {
            stmt.bindString(25, apmail);
        }

        String file1 = entity.getPhoto();
        if (file1 != null) {
            stmt.bindString(26, file1);
        }

        String filedir1 = entity.getReplyPhoto();
        if (filedir1 != null) {
            stmt.bindString(27, filedir1);
        }

        String feel = entity.getFeel();
        if (feel != null) {
            stmt.bindString(28, feel);
        }

        String feelmemo = entity.getFeelMemo();
        if (feelmemo != null) {
            stmt.bindString(29, feelmemo);
        }

        // replyer goes to REPLIER as parameter 30, the last of the thirty placeholders.
        String replier = entity.getReplyer();
        if (replier != null) {
            stmt.bindString(30, replier);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MaintainRecord entity) {
        // Mirrors the SQLiteStatement overload for greenDAO's DatabaseStatement. Each getter must
        // keep the same parameter index in both, or the two write paths would store fields in
        // different columns.
        stmt.clearBindings();

        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        stmt.bindLong(2, entity.getId());

        String datatime = entity.getCreateTime();
        if (datatime != null) {
            stmt.bindString(3, datatime);
        }

        stmt.bindLong(4, entity.getOwnerId());

        String no = entity.getNo();
        if (no != null) {
            stmt.bindString(5, no);
        }

        String libid = entity.getLibNo();
        if (libid != null) {
            stmt.bindString(6, libid);
        }

        String mod = entity.getMethodNo();
        if (mod != null) {
            stmt.bindString(7, mod);
        }

        String handle = entity.getStatusNo();
        if (handle != null) {
            stmt.bindString(8, handle);
        }

        String damage = entity.getItemName();
        if (damage != null) {
            stmt.bindString(9, damage);
        }

        String damageplace = entity.getLocation();
        if (damageplace != null) {
            stmt.bindString(10, damageplace);
        }

        String damagecount = entity.getDamageValue();
        if (damagecount != null) {
            stmt.bindString(11, damagecount);
        }

        String damageunit = entity.getDamageUnit();
        if (damageunit != null) {
            stmt.bindString(12, damageunit);
        }

        stmt.bindLong(13, entity.getTeaid2());

        String repairtime = entity.getRepairTime();
        if (repairtime != null) {
            stmt.bindString(14, repairtime);
        }

        String memo = entity.getContent();
        if (memo != null) {
            stmt.bindString(15, memo);
        }

        stmt.bindLong(16, entity.getFactoryId());

        String source = entity.getSource();
        if (source != null) {
            stmt.bindString(17, source);
        }

        String money = entity.getFee();
        if (money != null) {
            stmt.bindString(18, money);
        }

        String apunit = entity.getApUnit();
        if (apunit != null) {
            stmt.bindString(19, apunit);
        }

        String apname = entity.getName();
        if (apname != null) {
            stmt.bindString(20, apname);
        }

        String fixname = entity.getFixerId();
        if (fixname != null) {
            stmt.bindString(21, fixname);
        }

        String factname = entity.getFactName();
        if (factname != null) {
            stmt.bindString(22, factname);
        }

        String fixtime = entity.getFinishTime();
        if (fixtime != null) {
            stmt.bindString(23, fixtime);
        }

        String areaid = entity.getAreaId();
        if (areaid != null) {
            stmt.bindString(24, areaid);
        }

        String apmail = entity.getMailAddress();
        if (apmail != null) {
            stmt.bindString(25, apmail);
        }

        String file1 = entity.getPhoto();
        if (file1 != null) {
            stmt.bindString(26, file1);
        }

        String filedir1 = entity.getReplyPhoto();
        if (filedir1 != null) {
            stmt.bindString(27, filedir1);
        }

        String feel = entity.getFeel();
        if (feel != null) {
            stmt.bindString(28, feel);
        }

        String feelmemo = entity.getFeelMemo();
        if (feelmemo != null) {
            stmt.bindString(29, feelmemo);
        }

        String replier = entity.getReplyer();
        if (replier != null) {
            stmt.bindString(30, replier);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id, the recordId key, not TABLE_ID, which sits at offset plus one.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public MaintainRecord readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order: first the nullable recordId, then the value
        // for getId from TABLE_ID. The four NOT NULL columns are read with getLong or getInt
        // without a null check, and text columns map NULL to null.
        MaintainRecord entity = new MaintainRecord(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1), // table_id
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // data_time
                cursor.getInt(offset + 3), // teaid1
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // no
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // lib_id
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // mod
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // handle
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // damage
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // damage_place
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // damage_count
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // damage_unit
                cursor.getInt(offset + 12), // teaid2
                cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // repair_time
                cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // memo
                cursor.getLong(offset + 15), // f_id
                cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // source
                cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // money
                cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // ap_unit
                cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // ap_name
                cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // fix_name
                cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // fact_name
                cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // fix_time
                cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // area_id
                cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // ap_mail
                cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // file1
                cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // filedir1
                cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // feel
                cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // feel_memo
                cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29) // replier
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, MaintainRecord entity, int offset) {
        // Each setter pairs with the getter used at the same index in bindValues. Changing one
        // side without the other would move a value into a different field on the way back from
        // the database.
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // TABLE_ID goes to setId and is kept separate from the recordId set on the line above.
        entity.setId(cursor.getLong(offset + 1));
        entity.setCreateTime(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setOwnerId(cursor.getInt(offset + 3));
        entity.setNo(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLibNo(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMethodNo(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setStatusNo(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setItemName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setLocation(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDamageValue(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setDamageUnit(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setTeaid2(cursor.getInt(offset + 12));
        entity.setRepairTime(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setContent(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setFactoryId(cursor.getLong(offset + 15));
        entity.setSource(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setFee(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setApUnit(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setName(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setFixerId(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setFactName(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setFinishTime(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setAreaId(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setMailAddress(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setPhoto(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setReplyPhoto(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setFeel(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setFeelMemo(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setReplyer(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));
    }

    @Override
    protected final Long updateKeyAfterInsert(MaintainRecord entity, long rowId) {
        // The row id goes to recordId, and the bound getId value is left as it was. Example:
        // inserting with a null recordId and a getId of 500, when the last AUTOINCREMENT value was
        // 7, yields rowId 8. recordId becomes 8 while TABLE_ID stays 500.
        entity.setRecordId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(MaintainRecord entity) {
        // Keyed on recordId. A null entity yields null instead of throwing.
        if (entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MaintainRecord entity) {
        // A record whose getId is set but whose recordId is null still counts as unkeyed, so
        // greenDAO's save inserts it as a new row. The entity must not be null.
        return entity.getRecordId() != null;
    }

    /**
     * Returning true lets greenDAO's update methods accept this entity type.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
