/*
 * Stores EduMapRecord objects in the EDU_MAP_RECORD SQLite table for greenDAO's AbstractDao, using
 * a separate table with the same twenty-column layout as EDU_MAP_FAVORITE. The ordinals in
 * Properties drive everything else. Column k of a cursor row, after the offset, feeds the two
 * readEntity forms and readKey, and parameter k+1 is what both bindValues overloads fill. The
 * static createTable and dropTable build and remove the schema. Inserts leave a null id unbound,
 * SQLite assigns it, and updateKeyAfterInsert stores it on the entity as the Long key.
 */
package tw.com.gartavan.app.scss12.schapp.schema;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.database.DatabaseStatement;

import app.model.DaoSession;
import app.model.EduMapRecord;

import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "EDU_MAP_RECORD".
*/
public class EduMapRecordDao extends AbstractDao<EduMapRecord, Long> {

    /**
     * Public name of the table. The DDL in createTable and dropTable repeats it literally, so all
     * three must agree.
     */
    public static final String TABLENAME = "EDU_MAP_RECORD";

    /**
     * Properties of entity EduMapRecord.<br/>
     * Can be used for referencing column names.
     */
    public static class Properties {
        /**
         * The arguments are ordinal, Java type, property name, key flag and column name. Only Id
         * is flagged as the key, and its column is _id. It is a boxed Long so that a record not
         * yet saved can have a null id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Date = new Property(1, String.class, "date", false, "DATE");
        public final static Property Ccity_id = new Property(2, String.class, "ccity_id", false, "CCITY_ID");
        public final static Property Ccountry_id = new Property(3, String.class, "ccountry_id", false, "CCOUNTRY_ID");
        public final static Property Con_ip = new Property(4, String.class, "con_ip", false, "CON_IP");
        public final static Property Con_module = new Property(5, String.class, "con_module", false, "CON_MODULE");
        public final static Property Con_time = new Property(6, String.class, "con_time", false, "CON_TIME");
        public final static Property Con_user = new Property(7, String.class, "con_user", false, "CON_USER");
        public final static Property Contact_tel = new Property(8, String.class, "contact_tel", false, "CONTACT_TEL");
        public final static Property Croad = new Property(9, String.class, "croad", false, "CROAD");
        /**
         * Latitude, longitude and status are primitives and pair with the NOT NULL columns in
         * createTable. The remaining non-key columns are nullable Strings.
         */
        public final static Property Latitude = new Property(10, double.class, "latitude", false, "LATITUDE");
        public final static Property Libno = new Property(11, String.class, "libno", false, "LIBNO");
        public final static Property Libno_sub = new Property(12, String.class, "libno_sub", false, "LIBNO_SUB");
        public final static Property Longitude = new Property(13, double.class, "longitude", false, "LONGITUDE");
        public final static Property Name = new Property(14, String.class, "name", false, "NAME");
        public final static Property Rec_date = new Property(15, String.class, "rec_date", false, "REC_DATE");
        public final static Property Rec_no = new Property(16, String.class, "rec_no", false, "REC_NO");
        public final static Property Sname = new Property(17, String.class, "sname", false, "SNAME");
        public final static Property Status = new Property(18, int.class, "status", false, "STATUS");
        public final static Property Uuid = new Property(19, String.class, "uuid", false, "UUID");
    }


    /**
     * Passes the DAO configuration and owning session up to AbstractDao; this subclass has no
     * instance state.
     */
    public EduMapRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // The optional IF NOT EXISTS prefix lets this run against a database where EDU_MAP_RECORD
        // already exists without raising an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The order of column definitions mirrors the ordinals in Properties. AUTOINCREMENT keeps
        // SQLite from reissuing ids of deleted rows. Inserts that leave LATITUDE, LONGITUDE or
        // STATUS null are rejected by their NOT NULL constraints.
        db.execSQL("CREATE TABLE " + constraint + "\"EDU_MAP_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DATE\" TEXT," + // 1: date
                "\"CCITY_ID\" TEXT," + // 2: ccity_id
                "\"CCOUNTRY_ID\" TEXT," + // 3: ccountry_id
                "\"CON_IP\" TEXT," + // 4: con_ip
                "\"CON_MODULE\" TEXT," + // 5: con_module
                "\"CON_TIME\" TEXT," + // 6: con_time
                "\"CON_USER\" TEXT," + // 7: con_user
                "\"CONTACT_TEL\" TEXT," + // 8: contact_tel
                "\"CROAD\" TEXT," + // 9: croad
                "\"LATITUDE\" REAL NOT NULL ," + // 10: latitude
                "\"LIBNO\" TEXT," + // 11: libno
                "\"LIBNO_SUB\" TEXT," + // 12: libno_sub
                "\"LONGITUDE\" REAL NOT NULL ," + // 13: longitude
                "\"NAME\" TEXT," + // 14: name
                "\"REC_DATE\" TEXT," + // 15: rec_date
                "\"REC_NO\" TEXT," + // 16: rec_no
                "\"SNAME\" TEXT," + // 17: sname
                "\"STATUS\" INTEGER NOT NULL ," + // 18: status
                "\"UUID\" TEXT);"); // 19: uuid
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // Without IF EXISTS, dropping a table that is absent fails in SQLite. With ifExists true
        // the call is harmless.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EDU_MAP_RECORD\"";
        db.execSQL(sql);
    }

    /**
     * Binds each entity field at index ordinal+1. For instance, uuid with ordinal 19 is parameter
     * 20, and status with ordinal 18 is parameter 19.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, EduMapRecord entity) {
        // The statement is reused across entities. Null fields are not bound, so clearing first is
        // what makes them NULL rather than a value left over from the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so SQLite generates the key on insert;
        // updateKeyAfterInsert then records it on the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(2, date);
        }
 
        String ccity_id = entity.getCcityId();
        if (ccity_id != null) {
            stmt.bindString(3, ccity_id);
        }
 
        String ccountry_id = entity.getCcountryId();
        if (ccountry_id != null) {
            stmt.bindString(4, ccountry_id);
        }
 
        String con_ip = entity.getConIp();
        if (con_ip != null) {
            stmt.bindString(5, con_ip);
        }
 
        String con_module = entity.getConModule();
        if (con_module != null) {
            stmt.bindString(6, con_module);
        }
 
        String con_time = entity.getConTime();
        if (con_time != null) {
            stmt.bindString(7, con_time);
        }
 
        String con_user = entity.getConUser();
        if (con_user != null) {
            stmt.bindString(8, con_user);
        }
 
        String contact_tel = entity.getContactTel();
        if (contact_tel != null) {
            stmt.bindString(9, contact_tel);
        }
 
        String croad = entity.getCroad();
        if (croad != null) {
            stmt.bindString(10, croad);
        }
        // Doubles are always bound because a primitive can't be null, which keeps the NOT NULL
        // LATITUDE and LONGITUDE columns filled.
        stmt.bindDouble(11, entity.getLatitude());
 
        String libno = entity.getLibno();
        if (libno != null) {
            stmt.bindString(12, libno);
        }
 
        String libno_sub = entity.getLibnoSub();
        if (libno_sub != null) {
            stmt.bindString(13, libno_sub);
        }
        stmt.bindDouble(14, entity.getLongitude());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(15, name);
        }
 
        String rec_date = entity.getRecDate();
        if (rec_date != null) {
            stmt.bindString(16, rec_date);
        }
 
        String rec_no = entity.getRecNo();
        if (rec_no != null) {
            stmt.bindString(17, rec_no);
        }
 
        String sname = entity.getSname();
        if (sname != null) {
            stmt.bindString(18, sname);
        }
        // SQLite integer binding takes a long, so the int status is widened here.
        stmt.bindLong(19, entity.getStatus());
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(20, uuid);
        }
    }

    /**
     * Makes the same bindings through greenDAO's DatabaseStatement abstraction rather than
     * Android's SQLiteStatement. The base class calls whichever overload fits its statement, so
     * any index change must be made in both.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, EduMapRecord entity) {
        // Clears old parameters so that fields skipped for being null don't carry values from an
        // earlier bind.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(2, date);
        }
 
        String ccity_id = entity.getCcityId();
        if (ccity_id != null) {
            stmt.bindString(3, ccity_id);
        }
 
        String ccountry_id = entity.getCcountryId();
        if (ccountry_id != null) {
            stmt.bindString(4, ccountry_id);
        }
 
        String con_ip = entity.getConIp();
        if (con_ip != null) {
            stmt.bindString(5, con_ip);
        }
 
        String con_module = entity.getConModule();
        if (con_module != null) {
            stmt.bindString(6, con_module);
        }
 
        String con_time = entity.getConTime();
        if (con_time != null) {
            stmt.bindString(7, con_time);
        }
 
        String con_user = entity.getConUser();
        if (con_user != null) {
            stmt.bindString(8, con_user);
        }
 
        String contact_tel = entity.getContactTel();
        if (contact_tel != null) {
            stmt.bindString(9, contact_tel);
        }
 
        String croad = entity.getCroad();
        if (croad != null) {
            stmt.bindString(10, croad);
        }
        stmt.bindDouble(11, entity.getLatitude());
 
        String libno = entity.getLibno();
        if (libno != null) {
            stmt.bindString(12, libno);
        }
 
        String libno_sub = entity.getLibnoSub();
        if (libno_sub != null) {
            stmt.bindString(13, libno_sub);
        }
        stmt.bindDouble(14, entity.getLongitude());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(15, name);
        }
 
        String rec_date = entity.getRecDate();
        if (rec_date != null) {
            stmt.bindString(16, rec_date);
        }
 
        String rec_no = entity.getRecNo();
        if (rec_no != null) {
            stmt.bindString(17, rec_no);
        }
 
        String sname = entity.getSname();
        if (sname != null) {
            stmt.bindString(18, sname);
        }
        stmt.bindLong(19, entity.getStatus());
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(20, uuid);
        }
    }

    /**
     * Yields the id, or null when the entity itself is null or when it has not been stored yet.
     */
    @Override
    public Long getKey(EduMapRecord entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Calls getId on the argument without a null check, so callers pass a non-null entity. The
     * result is true once an id is present.
     */
    @Override
    public boolean hasKey(EduMapRecord entity) {
        return entity.getId() != null;
    }

    /**
     * Creates an entity from the row, reading columns offset through offset+19. For example, with
     * offset 0 the key is column 0; with offset 3 it is column 3 and uuid is column 22. isNull
     * guards turn SQL NULL into Java null for object fields, while the three NOT NULL columns are
     * read as primitives.
     */
    @Override
    public EduMapRecord readEntity(Cursor cursor, int offset) {
        EduMapRecord entity = new EduMapRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // date
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // ccity_id
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // ccountry_id
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // con_ip
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // con_module
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // con_time
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // con_user
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // contact_tel
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // croad
            cursor.getDouble(offset + 10), // latitude
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // libno
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // libno_sub
            cursor.getDouble(offset + 13), // longitude
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // name
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // rec_date
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // rec_no
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // sname
            cursor.getInt(offset + 18), // status
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19) // uuid
        );
        return entity;
    }

    /**
     * Refreshes an existing instance by calling every setter with the row's values, in constructor
     * order. No field keeps its previous value.
     */
    @Override
    public void readEntity(Cursor cursor, EduMapRecord entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDate(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCcityId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCcountryId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setConIp(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setConModule(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setConTime(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setConUser(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setContactTel(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCroad(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setLatitude(cursor.getDouble(offset + 10));
        entity.setLibno(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setLibnoSub(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setLongitude(cursor.getDouble(offset + 13));
        entity.setName(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setRecDate(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setRecNo(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setSname(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setStatus(cursor.getInt(offset + 18));
        entity.setUuid(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
    }
    
    /**
     * Receives the row id returned by the insert. Because _id is declared INTEGER PRIMARY KEY,
     * that row id is the key, and storing it makes the entity addressable by later updates and
     * deletes.
     */
    @Override
    protected final Long updateKeyAfterInsert(EduMapRecord entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Reads just the key at offset + 0, mapping NULL to null, without constructing an entity.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
    
    /**
     * Answers true to the base class whenever it asks whether EduMapRecord entities may be
     * updated.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
