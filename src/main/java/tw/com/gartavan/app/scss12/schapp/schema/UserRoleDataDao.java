/*
 * Maps SchoolInfo objects to rows of the USER_ROLE_DATA SQLite table through greenDAO's
 * AbstractDao, keyed by a Long row id. The static createTable and dropTable build and remove the
 * 27-column table. The two bindValues overloads copy an entity's fields into an insert or update
 * statement, and the two readEntity overloads and readKey copy a cursor row back. All of them
 * depend on one shared column order, the ordinals in Properties: ordinal n is cursor column offset
 * + n and statement parameter n + 1. After an insert, updateKeyAfterInsert writes the new row id
 * into the entity, and from then on hasKey is true for it.
 */
package tw.com.gartavan.app.scss12.schapp.schema;

import android.database.Cursor;

import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import app.model.DaoSession;
import app.model.SchoolInfo;

/**
 * SchoolInfo is the entity type and Long the key type; the base class calls the bind and read
 * hooks below from its insert, update, load and query methods.
 */
public class UserRoleDataDao extends AbstractDao<SchoolInfo, Long> {

    /**
     * Must stay equal to the quoted table name in the SQL of createTable and dropTable, because
     * those strings spell the name out instead of using this constant.
     */
    public static final String TABLENAME = "USER_ROLE_DATA";

    /**
     * Each Property holds the ordinal, Java type, field name, primary-key flag and column name for
     * building queries, and its ordinal must equal the column's position in createTable and in the
     * cursor reads below.
     */
    public static class Properties {
        /**
         * The only primary key: column "_id" at ordinal 0, so a row's key is always read from
         * cursor column offset + 0 and bound as statement parameter 1.
         */
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property Idno = new Property(1, String.class, "idno", false, "IDNO");
        public static final Property Ca_index = new Property(2, String.class, "ca_index", false, "CA_INDEX");
        public static final Property Posname = new Property(3, String.class, "posname", false, "POSNAME");
        public static final Property Posid = new Property(4, String.class, "posid", false, "POSID");
        public static final Property Name = new Property(5, String.class, "name", false, "NAME");
        public static final Property Schname = new Property(6, String.class, "schname", false, "SCHNAME");
        /**
         * Ordinal 7, column SCHNO, bound as parameter 8 and read from offset + 7.
         */
        public static final Property Schno = new Property(7, String.class, "Schno", false, "SCHNO");
        public static final Property Seyear = new Property(8, String.class, "seyear", false, "SEYEAR");
        public static final Property Sesem = new Property(9, String.class, "sesem", false, "SESEM");
        public static final Property School_type = new Property(10, String.class, "school_type", false, "SCHOOL_TYPE");
        public static final Property Stdclsno = new Property(11, String.class, "stdclsno", false, "STDCLSNO");
        public static final Property Role = new Property(12, String.class, "role", false, "ROLE");
        public static final Property Stdid = new Property(13, String.class, "stdid", false, "STDID");
        public static final Property Stdname = new Property(14, String.class, "stdname", false, "STDNAME");
        public static final Property Access_token = new Property(15, String.class, "access_token", false, "ACCESS_TOKEN");
        public static final Property Preauth_token = new Property(16, String.class, "preauth_token", false, "PREAUTH_TOKEN");
        public static final Property Pic = new Property(17, String.class, "pic", false, "PIC");
        public static final Property Stdclsname = new Property(18, String.class, "stdclsname", false, "STDCLSNAME");
        public static final Property Stdseatno = new Property(19, String.class, "stdseatno", false, "STDSEATNO");
        public static final Property Libno = new Property(20, String.class, "libno", false, "LIBNO");
        public static final Property Relation = new Property(21, String.class, "relation", false, "RELATION");
        public static final Property Domain = new Property(22, String.class, "domain", false, "DOMAIN");
        public static final Property Domain_prefix = new Property(23, String.class, "domain_prefix", false, "DOMAIN_PREFIX");
        public static final Property Pro_classid = new Property(24, String.class, "pro_classid", false, "PRO_CLASSID");
        public static final Property Pro_classname = new Property(25, String.class, "pro_classname", false, "PRO_CLASSNAME");
        /**
         * Last ordinal, 26, so a full row spans 27 columns and the bind methods end at parameter
         * 27.
         */
        public static final Property Userid = new Property(26, String.class, "userid", false, "USERID");
    }


    /**
     * Passes the configuration and the owning session to AbstractDao; this class keeps no fields
     * of its own.
     */
    public UserRoleDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS and does nothing
        // when the table is already there; with false, a second call fails in SQLite because the
        // table exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // This column order is the contract for readEntity and for the bind indices: _id first as
        // an autoincrementing INTEGER PRIMARY KEY, then 26 TEXT columns without NOT NULL, so any
        // text field may be stored as NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"USER_ROLE_DATA\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"IDNO\" TEXT," + // 1: idno
                "\"CA_INDEX\" TEXT," + // 2: ca_index
                "\"POSNAME\" TEXT," + // 3: posname
                "\"POSID\" TEXT," + // 4: posid
                "\"NAME\" TEXT," + // 5: name
                "\"SCHNAME\" TEXT," + // 6: schname
                "\"SCHNO\" TEXT," + // 7: Schno
                "\"SEYEAR\" TEXT," + // 8: seyear
                "\"SESEM\" TEXT," + // 9: sesem
                "\"SCHOOL_TYPE\" TEXT," + // 10: school_type
                "\"STDCLSNO\" TEXT," + // 11: stdclsno
                "\"ROLE\" TEXT," + // 12: role
                "\"STDID\" TEXT," + // 13: stdid
                "\"STDNAME\" TEXT," + // 14: stdname
                "\"ACCESS_TOKEN\" TEXT," + // 15: access_token
                "\"PREAUTH_TOKEN\" TEXT," + // 16: preauth_token
                "\"PIC\" TEXT," + // 17: pic
                "\"STDCLSNAME\" TEXT," + // 18: stdclsname
                "\"STDSEATNO\" TEXT," + // 19: stdseatno
                "\"LIBNO\" TEXT," + // 20: libno
                "\"RELATION\" TEXT," + // 21: relation
                "\"DOMAIN\" TEXT," + // 22: domain
                "\"DOMAIN_PREFIX\" TEXT," + // 23: domain_prefix
                "\"PRO_CLASSID\" TEXT," + // 24: pro_classid
                "\"PRO_CLASSNAME\" TEXT," + // 25: pro_classname
                "\"USERID\" TEXT);"); // 26: userid
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // With ifExists false, dropping an absent table makes SQLite raise an error; either way
        // every stored SchoolInfo row is lost.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_ROLE_DATA\"";
        db.execSQL(sql);
    }

    /**
     * Binder for Android's SQLiteStatement; it must bind the same values at the same indices as
     * the DatabaseStatement overload below, or rows written through the two paths would differ.
     */
    @Override
    protected final void bindValues(android.database.sqlite.SQLiteStatement stmt, SchoolInfo entity) {
        // The statement is reused, and a null field is skipped rather than bound, so without
        // clearing first a null field would keep the previous entity's value.
        stmt.clearBindings();

        // A null id leaves parameter 1 unbound, which means NULL, so SQLite assigns the next row
        // id to the INTEGER PRIMARY KEY column; a set id is written as given.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Every text field follows this pattern: bound at its Property ordinal plus one when
        // non-null and left NULL otherwise. Here idno is ordinal 1, so it goes to parameter 2.
        String idno = entity.getIdno();
        if (idno != null) {
            stmt.bindString(2, idno);
        }

        String ca_index = entity.getCaIndex();
        if (ca_index != null) {
            stmt.bindString(3, ca_index);
        }

        String posname = entity.getPosname();
        if (posname != null) {
            stmt.bindString(4, posname);
        }

        String posid = entity.getPosId();
        if (posid != null) {
            stmt.bindString(5, posid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }

        String schname = entity.getSchname();
        if (schname != null) {
            stmt.bindString(7, schname);
        }

        String Schno = entity.getSchno();
        if (Schno != null) {
            stmt.bindString(8, Schno);
        }

        String seyear = entity.getSeyear();
        if (seyear != null) {
            stmt.bindString(9, seyear);
        }

        String sesem = entity.getSesem();
        if (sesem != null) {
            stmt.bindString(10, sesem);
        }

        String school_type = entity.getSchoolType();
        if (school_type != null) {
            stmt.bindString(11, school_type);
        }

        String stdclsno = entity.getStdclsno();
        if (stdclsno != null) {
            stmt.bindString(12, stdclsno);
        }

        String role = entity.getRole();
        if (role != null) {
            stmt.bindString(13, role);
        }

        String stdid = entity.getStdid();
        if (stdid != null) {
            stmt.bindString(14, stdid);
        }

        String stdname = entity.getStdname();
        if (stdname != null) {
            stmt.bindString(15, stdname);
        }

        String access_token = entity.getAccessToken();
        if (access_token != null) {
            stmt.bindString(16, access_token);
        }

        String preauth_token = entity.getPreauthToken();
        if (preauth_token != null) {
            stmt.bindString(17, preauth_token);
        }

        String pic = entity.getPic();
        if (pic != null) {
            stmt.bindString(18, pic);
        }

        String stdclsname = entity.getStdclsname();
        if (stdclsname != null) {
            stmt.bindString(19, stdclsname);
        }

        String stdseatno = entity.getStdseatno();
        if (stdseatno != null) {
            stmt.bindString(20, stdseatno);
        }

        String libno = entity.getLibno();
        if (libno != null) {
            stmt.bindString(21, libno);
        }

        String relation = entity.getRelation();
        if (relation != null) {
            stmt.bindString(22, relation);
        }

        String domain = entity.getDomain();
        if (domain != null) {
            stmt.bindString(23, domain);
        }

        String domain_prefix = entity.getDomainPrefix();
        if (domain_prefix != null) {
            stmt.bindString(24, domain_prefix);
        }

        String pro_classid = entity.getProClassid();
        if (pro_classid != null) {
            stmt.bindString(25, pro_classid);
        }

        String pro_classname = entity.getProClassName();
        if (pro_classname != null) {
            stmt.bindString(26, pro_classname);
        }

        // Last parameter, 27, matching ordinal 26 and the final USERID column; a new field must be
        // added here, in the other overload, in both readEntity methods and in createTable at the
        // same position.
        String userid = entity.getUserid();
        if (userid != null) {
            stmt.bindString(27, userid);
        }
    }

    /**
     * Same bindings as the SQLiteStatement overload, used when AbstractDao works through its
     * DatabaseStatement interface rather than a raw SQLiteStatement; keep both in step.
     */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, SchoolInfo entity) {
        // Reused statements keep old bindings unless cleared, the same reason as in the overload
        // above.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String idno = entity.getIdno();
        if (idno != null) {
            stmt.bindString(2, idno);
        }

        String ca_index = entity.getCaIndex();
        if (ca_index != null) {
            stmt.bindString(3, ca_index);
        }

        String posname = entity.getPosname();
        if (posname != null) {
            stmt.bindString(4, posname);
        }

        String posid = entity.getPosId();
        if (posid != null) {
            stmt.bindString(5, posid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }

        String schname = entity.getSchname();
        if (schname != null) {
            stmt.bindString(7, schname);
        }

        String Schno = entity.getSchno();
        if (Schno != null) {
            stmt.bindString(8, Schno);
        }

        String seyear = entity.getSeyear();
        if (seyear != null) {
            stmt.bindString(9, seyear);
        }

        String sesem = entity.getSesem();
        if (sesem != null) {
            stmt.bindString(10, sesem);
        }

        String school_type = entity.getSchoolType();
        if (school_type != null) {
            stmt.bindString(11, school_type);
        }

        String stdclsno = entity.getStdclsno();
        if (stdclsno != null) {
            stmt.bindString(12, stdclsno);
        }

        String role = entity.getRole();
        if (role != null) {
            stmt.bindString(13, role);
        }

        String stdid = entity.getStdid();
        if (stdid != null) {
            stmt.bindString(14, stdid);
        }

        String stdname = entity.getStdname();
        if (stdname != null) {
            stmt.bindString(15, stdname);
        }

        String access_token = entity.getAccessToken();
        if (access_token != null) {
            stmt.bindString(16, access_token);
        }

        String preauth_token = entity.getPreauthToken();
        if (preauth_token != null) {
            stmt.bindString(17, preauth_token);
        }

        String pic = entity.getPic();
        if (pic != null) {
            stmt.bindString(18, pic);
        }

        String stdclsname = entity.getStdclsname();
        if (stdclsname != null) {
            stmt.bindString(19, stdclsname);
        }

        String stdseatno = entity.getStdseatno();
        if (stdseatno != null) {
            stmt.bindString(20, stdseatno);
        }

        String libno = entity.getLibno();
        if (libno != null) {
            stmt.bindString(21, libno);
        }

        String relation = entity.getRelation();
        if (relation != null) {
            stmt.bindString(22, relation);
        }

        String domain = entity.getDomain();
        if (domain != null) {
            stmt.bindString(23, domain);
        }

        String domain_prefix = entity.getDomainPrefix();
        if (domain_prefix != null) {
            stmt.bindString(24, domain_prefix);
        }

        String pro_classid = entity.getProClassid();
        if (pro_classid != null) {
            stmt.bindString(25, pro_classid);
        }

        String pro_classname = entity.getProClassName();
        if (pro_classname != null) {
            stmt.bindString(26, pro_classname);
        }

        String userid = entity.getUserid();
        if (userid != null) {
            stmt.bindString(27, userid);
        }
    }

    /**
     * Returns the entity's row id, or null both for a null entity and for one not yet inserted, so
     * the result alone does not tell those two cases apart.
     */
    @Override
    public Long getKey(SchoolInfo entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Unlike getKey this dereferences entity directly, so it needs a non-null argument; it becomes
     * true once an id is set, for example by updateKeyAfterInsert.
     */
    @Override
    public boolean hasKey(SchoolInfo entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true tells AbstractDao that stored SchoolInfo rows may be updated.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Builds a new SchoolInfo from the 27 columns starting at offset; with offset 0 it reads _id
     * at 0 and USERID at 26, and with offset 5, where the row's first five columns belong to
     * something else, it reads columns 5 through 31.
     */
    @Override
    public SchoolInfo readEntity(Cursor cursor, int offset) {
        // isNull is tested before every read so a NULL _id stays a Java null instead of going
        // through getLong; the arguments follow the SchoolInfo constructor's parameter order,
        // which must match the ordinals.
        SchoolInfo entity = new SchoolInfo(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // idno
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // ca_index
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // posname
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // posid
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // name
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // schname
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // Schno
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // seyear
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // sesem
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // school_type
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // stdclsno
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // role
                cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // stdid
                cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // stdname
                cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // access_token
                cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // preauth_token
                cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // pic
                cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // stdclsname
                cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // stdseatno
                cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // libno
                cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // relation
                cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // domain
                cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // domain_prefix
                cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // pro_classid
                cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // pro_classname
                cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26) // userid
        );
        return entity;
    }

    /**
     * Overwrites every field of an existing object from the row at offset, reading the same
     * columns as the constructor path, so the object keeps its identity while its values change.
     */
    @Override
    public void readEntity(Cursor cursor, SchoolInfo entity, int offset) {
        // The id is overwritten too, so reading a different row into the object changes its key.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIdno(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCaIndex(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPosname(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPosId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSchname(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSchno(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setSeyear(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setSesem(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setSchoolType(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setStdclsno(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setRole(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setStdid(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setStdname(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setAccessToken(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setPreauthToken(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setPic(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setStdclsname(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setStdseatno(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setLibno(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setRelation(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setDomain(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setDomainPrefix(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setProClassid(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setProClassName(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        // Every field is assigned, including those that are NULL, so a value cleared in the
        // database is cleared on the object as well.
        entity.setUserid(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
    }

    /**
     * Called after an insert with the row id SQLite assigned; it is stored in the entity and
     * returned as the key. For example, inserting a SchoolInfo with a null id into a newly created
     * table yields rowId 1, and getId() then returns 1.
     */
    @Override
    protected final Long updateKeyAfterInsert(SchoolInfo entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * Reads only the key column at offset + 0, so the base class can get a row's key without
     * building an entity; the result is null only when _id is NULL.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }
}
