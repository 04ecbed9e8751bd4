/*
 * Persists AccountData entities in one greenDAO table of 38 columns: an autoincrement _id,
 * thirty-five nullable text columns, and two NOT NULL integers, user_device_id and purePreschool.
 * Writes go through the two bindValues overloads, which fill statement parameters 1 to 38 in
 * column order. Reads go through readEntity, which walks the same order from a cursor offset to
 * build a new entity or refill an existing one. Position is the only link between Properties,
 * createTable, the binds and the reads, so adding or reordering a column means changing all of
 * them. updateKeyAfterInsert writes the assigned row id back into the entity.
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
import app.model.AccountData;

/**
 * Maps the logged-in AccountData to ACCOUNT_DATA; column names follow the snake_case keys of
 * AccountData.toString.
 */
public class AccountDataDao extends AbstractDao<AccountData, Long> {

    /**
     * greenDAO uses this name in the queries it builds, while createTable and dropTable spell it
     * out in their SQL, so a rename has to touch all three.
     */
    public static final String TABLENAME = "ACCOUNT_DATA";

    /**
     * Ordinals must match the column order in createTable, the bind indexes (ordinal plus one)
     * and the cursor offsets in readEntity.
     */
    public static class Properties {
        /**
         * Id is the only primary-key property (fourth argument true) and maps to SQLite's _id
         * column; the entity reads and writes it through getAccountId and setAccountId.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Country = new Property(1, String.class, "country", false, "COUNTRY");
        public final static Property City = new Property(2, String.class, "city", false, "CITY");
        /**
         * Field names keep their underscores while column names are upper case; queries built from
         * these Property objects refer to the column name.
         */
        public final static Property Country_name = new Property(3, String.class, "country_name", false, "COUNTRY_NAME");
        public final static Property City_name = new Property(4, String.class, "city_name", false, "CITY_NAME");
        public final static Property Schno = new Property(5, String.class, "schno", false, "SCHNO");
        public final static Property Schname = new Property(6, String.class, "schname", false, "SCHNAME");
        public final static Property Role = new Property(7, String.class, "role", false, "ROLE");
        public final static Property Userid = new Property(8, String.class, "userid", false, "USERID");
        public final static Property Posid = new Property(9, String.class, "posid", false, "POSID");
        public final static Property Posname = new Property(10, String.class, "posname", false, "POSNAME");
        public final static Property Name = new Property(11, String.class, "name", false, "NAME");
        public final static Property Identity = new Property(12, String.class, "identity", false, "IDENTITY");
        public final static Property Identity_md5 = new Property(13, String.class, "identity_md5", false, "IDENTITY_MD5");
        public final static Property Ca_index = new Property(14, String.class, "ca_index", false, "CA_INDEX");
        public final static Property Access_token = new Property(15, String.class, "access_token", false, "ACCESS_TOKEN");
        public final static Property Preauth_token = new Property(16, String.class, "preauth_token", false, "PREAUTH_TOKEN");
        public final static Property Seyear = new Property(17, String.class, "seyear", false, "SEYEAR");
        public final static Property Sesem = new Property(18, String.class, "sesem", false, "SESEM");
        public final static Property Password_md5 = new Property(19, String.class, "password_md5", false, "PASSWORD_MD5");
        public final static Property Pic = new Property(20, String.class, "pic", false, "PIC");
        public final static Property Ip = new Property(21, String.class, "ip", false, "IP");
        public final static Property School_type = new Property(22, String.class, "school_type", false, "SCHOOL_TYPE");
        public final static Property School_mod = new Property(23, String.class, "school_mod", false, "SCHOOL_MOD");
        /**
         * User_device_id is one of only two primitive-typed properties; its column is NOT NULL, so
         * it is bound and read without null checks.
         */
        public final static Property User_device_id = new Property(24, int.class, "user_device_id", false, "USER_DEVICE_ID");
        public final static Property Clsno = new Property(25, String.class, "clsno", false, "CLSNO");
        public final static Property Par_stdid = new Property(26, String.class, "par_stdid", false, "PAR_STDID");
        public final static Property Samaccountname = new Property(27, String.class, "samaccountname", false, "SAMACCOUNTNAME");
        public final static Property Libno = new Property(28, String.class, "libno", false, "LIBNO");
        public final static Property Relation = new Property(29, String.class, "relation", false, "RELATION");
        public final static Property Pro_classid = new Property(30, String.class, "pro_classid", false, "PRO_CLASSID");
        public final static Property Pro_classname = new Property(31, String.class, "pro_classname", false, "PRO_CLASSNAME");
        /**
         * The four schoolyear properties are ordinals 32 to 35, all nullable text.
         */
        public final static Property Schoolyeartype = new Property(32, String.class, "schoolyeartype", false, "SCHOOLYEARTYPE");
        public final static Property Schoolyearname = new Property(33, String.class, "schoolyearname", false, "SCHOOLYEARNAME");
        public final static Property Schoolyearno = new Property(34, String.class, "schoolyearno", false, "SCHOOLYEARNO");
        public final static Property Schoolyearaccess = new Property(35, String.class, "schoolyearaccess", false, "SCHOOLYEARACCESS");
        /**
         * The boolean is stored in an INTEGER column as 1 or 0, and the column is NOT NULL.
         */
        public final static Property PurePreschool = new Property(36, boolean.class, "purePreschool", false, "PURE_PRESCHOOL");
        public final static Property Mobile = new Property(37, String.class, "mobile", false, "MOBILE");
    }


    public AccountDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, execSQL fails when ACCOUNT_DATA already exists; with true, the
        // existing table and its rows are left as they are.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"ACCOUNT_DATA\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"COUNTRY\" TEXT," + // 1: country
                "\"CITY\" TEXT," + // 2: city
                "\"COUNTRY_NAME\" TEXT," + // 3: country_name
                "\"CITY_NAME\" TEXT," + // 4: city_name
                "\"SCHNO\" TEXT," + // 5: schno
                "\"SCHNAME\" TEXT," + // 6: schname
                "\"ROLE\" TEXT," + // 7: role
                "\"USERID\" TEXT," + // 8: userid
                "\"POSID\" TEXT," + // 9: posid
                "\"POSNAME\" TEXT," + // 10: posname
                "\"NAME\" TEXT," + // 11: name
                "\"IDENTITY\" TEXT," + // 12: identity
                "\"IDENTITY_MD5\" TEXT," + // 13: identity_md5
                "\"CA_INDEX\" TEXT," + // 14: ca_index
                "\"ACCESS_TOKEN\" TEXT," + // 15: access_token
                "\"PREAUTH_TOKEN\" TEXT," + // 16: preauth_token
                "\"SEYEAR\" TEXT," + // 17: seyear
                "\"SESEM\" TEXT," + // 18: sesem
                "\"PASSWORD_MD5\" TEXT," + // 19: password_md5
                "\"PIC\" TEXT," + // 20: pic
                "\"IP\" TEXT," + // 21: ip
                "\"SCHOOL_TYPE\" TEXT," + // 22: school_type
                "\"SCHOOL_MOD\" TEXT," + // 23: school_mod
                "\"USER_DEVICE_ID\" INTEGER NOT NULL ," + // 24: user_device_id
                "\"CLSNO\" TEXT," + // 25: clsno
                "\"PAR_STDID\" TEXT," + // 26: par_stdid
                "\"SAMACCOUNTNAME\" TEXT," + // 27: samaccountname
                "\"LIBNO\" TEXT," + // 28: libno
                "\"RELATION\" TEXT," + // 29: relation
                "\"PRO_CLASSID\" TEXT," + // 30: pro_classid
                "\"PRO_CLASSNAME\" TEXT," + // 31: pro_classname
                "\"SCHOOLYEARTYPE\" TEXT," + // 32: schoolyeartype
                "\"SCHOOLYEARNAME\" TEXT," + // 33: schoolyearname
                "\"SCHOOLYEARNO\" TEXT," + // 34: schoolyearno
                "\"SCHOOLYEARACCESS\" TEXT," + // 35: schoolyearaccess
                "\"PURE_PRESCHOOL\" INTEGER NOT NULL ," + // 36: purePreschool
                "\"MOBILE\" TEXT);"); // 37: mobile
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Dropping the table removes every stored account row; with ifExists false, execSQL fails
        // if the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ACCOUNT_DATA\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, AccountData entity) {
        // Leftover parameters are cleared first. Every field skipped below for being null then
        // binds as SQL NULL, not as the previous entity's value.
        stmt.clearBindings();

        // A null accountId leaves parameter 1 as NULL, so SQLite picks the next _id; a non-null
        // one targets that exact row.
        Long id = entity.getAccountId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Parameters 2 to 24 are nullable text columns, each at its ordinal plus one; country,
        // ordinal 1, is parameter 2.
        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(2, country);
        }

        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(3, city);
        }

        // Getter names differ from column names (getCountryName feeds COUNTRY_NAME), so only the
        // index ties each value to its column.
        String countryname = entity.getCountryName();
        if (countryname != null) {
            stmt.bindString(4, countryname);
        }

        String cityname = entity.getCityName();
        if (cityname != null) {
            stmt.bindString(5, cityname);
        }

        // schno is ordinal 5 and so parameter 6; schname follows at 7.
        String schno = entity.getSchno();
        if (schno != null) {
            stmt.bindString(6, schno);
        }

        String schname = entity.getSchname();
        if (schname != null) {
            stmt.bindString(7, schname);
        }

        String role = entity.getRole();
        if (role != null) {
            stmt.bindString(8, role);
        }

        // userid, ordinal 8, binds at 9; posid and posname take 10 and 11.
        String userid = entity.getUserid();
        if (userid != null) {
            stmt.bindString(9, userid);
        }

        String posid = entity.getPosid();
        if (posid != null) {
            stmt.bindString(10, posid);
        }

        String posname = entity.getPosname();
        if (posname != null) {
            stmt.bindString(11, posname);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(12, name);
        }

        // identity and identity_md5 are separate columns at parameters 13 and 14, each bound as
        // the entity holds it; neither is derived from the other here.
        String identity = entity.getIdentity();
        if (identity != null) {
            stmt.bindString(13, identity);
        }

        String identitymd5 = entity.getIdentityMd5();
        if (identitymd5 != null) {
            stmt.bindString(14, identitymd5);
        }

        String caindex = entity.getCaIndex();
        if (caindex != null) {
            stmt.bindString(15, caindex);
        }

        // The two token strings take parameters 16 and 17 (ordinals 15 and 16) and are bound
        // exactly as returned by their getters.
        String accesstoken = entity.getAccessToken();
        if (accesstoken != null) {
            stmt.bindString(16, accesstoken);
        }

        String preauthtoken = entity.getPreauthToken();
        if (preauthtoken != null) {
            stmt.bindString(17, preauthtoken);
        }

        String seyear = entity.getSeyear();
        if (seyear != null) {
            stmt.bindString(18, seyear);
        }

        String sesem = entity.getSesem();
        if (sesem != null) {
            stmt.bindString(19, sesem);
        }

        // password_md5 is bound as the entity gives it; this method computes no hash.
        String passwordmd5 = entity.getPasswordMd5();
        if (passwordmd5 != null) {
            stmt.bindString(20, passwordmd5);
        }

        // pic, ip and school_type follow at parameters 21 to 23.
        String pic = entity.getPic();
        if (pic != null) {
            stmt.bindString(21, pic);
        }

        String ip = entity.getIp();
        if (ip != null) {
            stmt.bindString(22, ip);
        }

        String schooltype = entity.getSchoolType();
        if (schooltype != null) {
            stmt.bindString(23, schooltype);
        }

        // school_mod is the last nullable column before the NOT NULL one and binds at parameter
        // 24.
        String schoolmod = entity.getSchoolMod();
        if (schoolmod != null) {
            stmt.bindString(24, schoolmod);
        }

        // No null check here because user_device_id is an int property with a NOT NULL column;
        // leaving parameter 25 unbound after clearBindings would violate that constraint.
        stmt.bindLong(25, entity.getUserDeviceId());

        // Numbering resumes at 26 for clsno, and the nullable text columns continue up to
        // schoolyearaccess at 36.
        String clsno = entity.getClsno();
        if (clsno != null) {
            stmt.bindString(26, clsno);
        }

        String parstdid = entity.getParStdid();
        if (parstdid != null) {
            stmt.bindString(27, parstdid);
        }

        String samaccountname = entity.getSamaccountname();
        if (samaccountname != null) {
            stmt.bindString(28, samaccountname);
        }

        // libno and relation take parameters 29 and 30.
        String libno = entity.getLibno();
        if (libno != null) {
            stmt.bindString(29, libno);
        }

        String relation = entity.getRelation();
        if (relation != null) {
            stmt.bindString(30, relation);
        }

        // pro_classid and pro_classname, ordinals 30 and 31, bind at 31 and 32.
        String proclassid = entity.getProClassid();
        if (proclassid != null) {
            stmt.bindString(31, proclassid);
        }

        String proclassname = entity.getProClassname();
        if (proclassname != null) {
            stmt.bindString(32, proclassname);
        }

        // The school-year group fills parameters 33 to 36 in the order type, name, no, access.
        String schoolyeartype = entity.getSchoolYearType();
        if (schoolyeartype != null) {
            stmt.bindString(33, schoolyeartype);
        }

        String schoolyearname = entity.getSchoolYearName();
        if (schoolyearname != null) {
            stmt.bindString(34, schoolyearname);
        }

        String schoolyearno = entity.getSchoolYearNo();
        if (schoolyearno != null) {
            stmt.bindString(35, schoolyearno);
        }

        String schoolyearaccess = entity.getSchoolYearAccess();
        if (schoolyearaccess != null) {
            stmt.bindString(36, schoolyearaccess);
        }

        // The boolean is written as 1 or 0 so the NOT NULL PURE_PRESCHOOL column always gets a
        // value; readEntity turns any non-zero value back into true.
        stmt.bindLong(37, entity.isPurePreschool() ? 1L : 0L);

        // mobile is the last column (ordinal 37), so the highest parameter is 38; a new column
        // would take 39 here, in the other overload and in both readEntity methods.
        String mobile = entity.getMobile();
        if (mobile != null) {
            stmt.bindString(38, mobile);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AccountData entity) {
        // Mirrors the SQLiteStatement overload through greenDAO's DatabaseStatement. Every index
        // and null rule must stay identical between the two, or a row's contents would depend on
        // which statement type wrote it.
        stmt.clearBindings();

        Long id = entity.getAccountId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Same layout as the first overload: each nullable text field binds at its ordinal plus
        // one, or stays NULL.
        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(2, country);
        }

        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(3, city);
        }

        String countryname = entity.getCountryName();
        if (countryname != null) {
            stmt.bindString(4, countryname);
        }

        String cityname = entity.getCityName();
        if (cityname != null) {
            stmt.bindString(5, cityname);
        }

        // schno at 6 and schname at 7, matching the first overload.
        String schno = entity.getSchno();
        if (schno != null) {
            stmt.bindString(6, schno);
        }

        String schname = entity.getSchname();
        if (schname != null) {
            stmt.bindString(7, schname);
        }

        String role = entity.getRole();
        if (role != null) {
            stmt.bindString(8, role);
        }

        String userid = entity.getUserid();
        if (userid != null) {
            stmt.bindString(9, userid);
        }

        String posid = entity.getPosid();
        if (posid != null) {
            stmt.bindString(10, posid);
        }

        String posname = entity.getPosname();
        if (posname != null) {
            stmt.bindString(11, posname);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(12, name);
        }

        String identity = entity.getIdentity();
        if (identity != null) {
            stmt.bindString(13, identity);
        }

        String identitymd5 = entity.getIdentityMd5();
        if (identitymd5 != null) {
            stmt.bindString(14, identitymd5);
        }

        String caindex = entity.getCaIndex();
        if (caindex != null) {
            stmt.bindString(15, caindex);
        }

        // The token strings again take parameters 16 and 17.
        String accesstoken = entity.getAccessToken();
        if (accesstoken != null) {
            stmt.bindString(16, accesstoken);
        }

        String preauthtoken = entity.getPreauthToken();
        if (preauthtoken != null) {
            stmt.bindString(17, preauthtoken);
        }

        String seyear = entity.getSeyear();
        if (seyear != null) {
            stmt.bindString(18, seyear);
        }

        String sesem = entity.getSesem();
        if (sesem != null) {
            stmt.bindString(19, sesem);
        }

        // password_md5 at 20, bound unchanged as in the first overload.
        String passwordmd5 = entity.getPasswordMd5();
        if (passwordmd5 != null) {
            stmt.bindString(20, passwordmd5);
        }

        String pic = entity.getPic();
        if (pic != null) {
            stmt.bindString(21, pic);
        }

        String ip = entity.getIp();
        if (ip != null) {
            stmt.bindString(22, ip);
        }

        String schooltype = entity.getSchoolType();
        if (schooltype != null) {
            stmt.bindString(23, schooltype);
        }

        // school_mod closes the first run of text columns at parameter 24.
        String schoolmod = entity.getSchoolMod();
        if (schoolmod != null) {
            stmt.bindString(24, schoolmod);
        }

        // The same unconditional bind at 25 as in the first overload, for the same NOT NULL
        // reason.
        stmt.bindLong(25, entity.getUserDeviceId());

        // The text columns resume at 26, just as in the first overload.
        String clsno = entity.getClsno();
        if (clsno != null) {
            stmt.bindString(26, clsno);
        }

        String parstdid = entity.getParStdid();
        if (parstdid != null) {
            stmt.bindString(27, parstdid);
        }

        String samaccountname = entity.getSamaccountname();
        if (samaccountname != null) {
            stmt.bindString(28, samaccountname);
        }

        String libno = entity.getLibno();
        if (libno != null) {
            stmt.bindString(29, libno);
        }

        String relation = entity.getRelation();
        if (relation != null) {
            stmt.bindString(30, relation);
        }

        String proclassid = entity.getProClassid();
        if (proclassid != null) {
            stmt.bindString(31, proclassid);
        }

        String proclassname = entity.getProClassname();
        if (proclassname != null) {
            stmt.bindString(32, proclassname);
        }

        // The school-year group again takes parameters 33 to 36.
        String schoolyeartype = entity.getSchoolYearType();
        if (schoolyeartype != null) {
            stmt.bindString(33, schoolyeartype);
        }

        String schoolyearname = entity.getSchoolYearName();
        if (schoolyearname != null) {
            stmt.bindString(34, schoolyearname);
        }

        String schoolyearno = entity.getSchoolYearNo();
        if (schoolyearno != null) {
            stmt.bindString(35, schoolyearno);
        }

        String schoolyearaccess = entity.getSchoolYearAccess();
        if (schoolyearaccess != null) {
            stmt.bindString(36, schoolyearaccess);
        }

        // The same 1/0 encoding at parameter 37.
        stmt.bindLong(37, entity.isPurePreschool() ? 1L : 0L);

        // mobile at 38 ends the row, matching the first overload.
        String mobile = entity.getMobile();
        if (mobile != null) {
            stmt.bindString(38, mobile);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column. offset is the cursor index of this entity's first column, so
        // offset + 0 is _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public AccountData readEntity(Cursor cursor, int offset) {
        // Arguments follow the ordinal order, and the AccountData constructor must take the same
        // 38 values in the same order. Since nearly all are Strings, a shift of one position would
        // compile and silently put values in the wrong fields.
        AccountData entity = new AccountData(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // country
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // city
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // country_name
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // city_name
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // schno
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // schname
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // role
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // userid
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // posid
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // posname
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // name
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // identity
                cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // identity_md5
                cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // ca_index
                cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // access_token
                cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // preauth_token
                cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // seyear
                cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // sesem
                cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // password_md5
                cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // pic
                cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // ip
                cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // school_type
                cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // school_mod
                cursor.getInt(offset + 24), // user_device_id
                cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // clsno
                cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // par_stdid
                cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // samaccountname
                cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // libno
                cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29), // relation
                cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30), // pro_classid
                cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31), // pro_classname
                cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32), // schoolyeartype
                cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33), // schoolyearname
                cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34), // schoolyearno
                cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35), // schoolyearaccess
                cursor.getShort(offset + 36) != 0, // purePreschool
                cursor.isNull(offset + 37) ? null : cursor.getString(offset + 37) // mobile
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AccountData entity, int offset) {
        // Overwrites every field of an existing entity, key included, from the same offsets as the
        // constructor form. A NULL column sets its field to null rather than keeping the old
        // value.
        entity.setAccountId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCountry(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCity(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCountryName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCityName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSchno(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSchname(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setRole(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setUserid(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPosid(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setPosname(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setName(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setIdentity(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setIdentityMd5(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setCaIndex(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setAccessToken(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setPreauthToken(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setSeyear(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setSesem(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setPasswordMd5(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setPic(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setIp(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setSchoolType(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setSchoolMod(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        // Read without isNull because the column is NOT NULL and always receives a value from
        // bindValues.
        entity.setUserDeviceId(cursor.getInt(offset + 24));
        entity.setClsno(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setParStdid(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setSamaccountname(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setLibno(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setRelation(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));
        entity.setProClassid(cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30));
        entity.setProClassname(cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31));
        entity.setSchoolYearType(cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32));
        entity.setSchoolYearName(cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33));
        entity.setSchoolYearNo(cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34));
        entity.setSchoolYearAccess(cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35));
        // getShort(...) != 0 decodes the 1 or 0 written by bindValues; a stored 1 gives true and a
        // stored 0 gives false.
        entity.setPurePreschool(cursor.getShort(offset + 36) != 0);
        entity.setMobile(cursor.isNull(offset + 37) ? null : cursor.getString(offset + 37));
    }

    @Override
    protected final Long updateKeyAfterInsert(AccountData entity, long rowId) {
        // rowId is the _id that SQLite assigned to the new row. Writing it back lets later update
        // or delete calls find the same row through getKey.
        entity.setAccountId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(AccountData entity) {
        // A null entity gives a null key instead of throwing.
        if (entity != null) {
            return entity.getAccountId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AccountData entity) {
        // Returns false when accountId is null, for example before an insert has written one back.
        return entity.getAccountId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
