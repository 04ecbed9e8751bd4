/*
 * Converts StudentInfo objects to and from rows of the nineteen-column STUDENT SQLite table for
 * AbstractDao, which runs the actual inserts, updates, queries and deletes. Writes go through one
 * of the two identical bindValues overloads, reads go through readKey and the two readEntity
 * methods, and createTable and dropTable manage the schema. All of them share one column layout. A
 * column's Properties ordinal equals its CREATE TABLE position, its cursor position counted from
 * offset, and its bind index minus one. The _id key returns to the entity after an insert through
 * updateKeyAfterInsert, and getKey and hasKey read it from there.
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
import app.model.StudentInfo;

/**
 * Maps roster rows (StudentInfo) to STUDENT.
 */
public class StudentDao extends AbstractDao<StudentInfo, Long> {

    /**
     * Must equal the quoted table name in createTable and dropTable.
     */
    public static final String TABLENAME = "STUDENT";

    /**
     * Ordinals must match the column order in createTable, the bind indexes (ordinal plus one)
     * and the cursor offsets in readEntity.
     */
    public static class Properties {
        /**
         * Primary key property. _id is always the first column, and it is the one readKey reads.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Birthday = new Property(1, String.class, "birthday", false, "BIRTHDAY");
        public final static Property Classno = new Property(2, String.class, "classno", false, "CLASSNO");
        public final static Property Country = new Property(3, String.class, "country", false, "COUNTRY");
        public final static Property Hpe = new Property(4, String.class, "hpe", false, "HPE");
        /**
         * The only numeric field besides the id. It is declared Integer here, stored in an INTEGER
         * column, bound with bindLong and read back with getInt.
         */
        public final static Property Stdid = new Property(5, Integer.class, "stdid", false, "STDID");
        public final static Property Idno = new Property(6, String.class, "idno", false, "IDNO");
        public final static Property Mail = new Property(7, String.class, "mail", false, "MAIL");
        public final static Property Name = new Property(8, String.class, "name", false, "NAME");
        /**
         * Column NO is filled from getSeatNo and restored through setSeatNo.
         */
        public final static Property No = new Property(9, String.class, "no", false, "NO");
        public final static Property Sex = new Property(10, String.class, "sex", false, "SEX");
        /**
         * Column SEYEAR is filled from getEntryYear and restored through setEntryYear.
         */
        public final static Property Seyear = new Property(11, String.class, "seyear", false, "SEYEAR");
        public final static Property Stdno = new Property(12, String.class, "stdno", false, "STDNO");
        /**
         * Column YEAR is filled from getGrade and restored through setGrade.
         */
        public final static Property Year = new Property(13, String.class, "year", false, "YEAR");
        public final static Property Pic = new Property(14, String.class, "pic", false, "PIC");
        public final static Property Rfid_key10 = new Property(15, String.class, "rfid_key10", false, "RFID_KEY10");
        public final static Property Rfid_key16 = new Property(16, String.class, "rfid_key16", false, "RFID_KEY16");
        public final static Property Rfid_keyout = new Property(17, String.class, "rfid_keyout", false, "RFID_KEYOUT");
        public final static Property Prn_sid = new Property(18, String.class, "prn_sid", false, "PRN_SID");
    }


    public StudentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, running this on an existing table does nothing instead of
        // failing. AUTOINCREMENT keeps deleted ids from being reused. None of the bind or read
        // methods look up columns by name, so adding or reordering a column here needs the same
        // change in Properties, in both bindValues overloads and in both readEntity methods.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"STUDENT\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"BIRTHDAY\" TEXT," + // 1: birthday
                "\"CLASSNO\" TEXT," + // 2: classno
                "\"COUNTRY\" TEXT," + // 3: country
                "\"HPE\" TEXT," + // 4: hpe
                "\"STDID\" INTEGER," + // 5: stdid
                "\"IDNO\" TEXT," + // 6: idno
                "\"MAIL\" TEXT," + // 7: mail
                "\"NAME\" TEXT," + // 8: name
                "\"NO\" TEXT," + // 9: no
                "\"SEX\" TEXT," + // 10: sex
                "\"SEYEAR\" TEXT," + // 11: seyear
                "\"STDNO\" TEXT," + // 12: stdno
                "\"YEAR\" TEXT," + // 13: year
                "\"PIC\" TEXT," + // 14: pic
                "\"RFID_KEY10\" TEXT," + // 15: rfid_key10
                "\"RFID_KEY16\" TEXT," + // 16: rfid_key16
                "\"RFID_KEYOUT\" TEXT," + // 17: rfid_keyout
                "\"PRN_SID\" TEXT);"); // 18: prn_sid
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Removes the table together with all its rows. With ifExists false, a missing table makes
        // execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STUDENT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, StudentInfo entity) {
        // The statement is reused. Clearing first makes every null field skipped below bind as
        // NULL rather than keep the last entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL, so SQLite assigns a fresh row id on insert.
            stmt.bindLong(1, id);
        }

        String birthday = entity.getBirthday();
        if (birthday != null) {
            stmt.bindString(2, birthday);
        }

        String classno = entity.getClassNo();
        if (classno != null) {
            // getClassNo fills CLASSNO. Its parameter is 3 because bind indexes are one-based:
            // ordinal 2 plus one.
            stmt.bindString(3, classno);
        }

        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(4, country);
        }

        String hpe = entity.getHpe();
        if (hpe != null) {
            stmt.bindString(5, hpe);
        }

        Integer stdid = entity.getStdId();
        if (stdid != null) {
            // The Integer is widened to long for bindLong. A null stdid leaves STDID NULL rather
            // than 0.
            stmt.bindLong(6, stdid);
        }

        String idno = entity.getIdno();
        if (idno != null) {
            stmt.bindString(7, idno);
        }

        String mail = entity.getMail();
        if (mail != null) {
            stmt.bindString(8, mail);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(9, name);
        }

        String no = entity.getSeatNo();
        if (no != null) {
            // The seat number goes to the NO column at parameter 10, which is ordinal 9 plus one.
            stmt.bindString(10, no);
        }

        String sex = entity.getSex();
        if (sex != null) {
            stmt.bindString(11, sex);
        }

        String seyear = entity.getEntryYear();
        if (seyear != null) {
            // The entry year is stored in SEYEAR, parameter 12.
            stmt.bindString(12, seyear);
        }

        String stdno = entity.getStdNo();
        if (stdno != null) {
            stmt.bindString(13, stdno);
        }

        String year = entity.getGrade();
        if (year != null) {
            // The grade is stored in YEAR, parameter 14.
            stmt.bindString(14, year);
        }

        String pic = entity.getPic();
        if (pic != null) {
            stmt.bindString(15, pic);
        }

        String rfidkey10 = entity.getRfidKey10();
        if (rfidkey10 != null) {
            stmt.bindString(16, rfidkey10);
        }

        String rfidkey16 = entity.getRfidKey16();
        if (rfidkey16 != null) {
            stmt.bindString(17, rfidkey16);
        }

        String rfidkeyout = entity.getRfidKeyOut();
        if (rfidkeyout != null) {
            stmt.bindString(18, rfidkeyout);
        }

        String prnsid = entity.getPrnSid();
        if (prnsid != null) {
            // prn_sid is the last of the nineteen parameters, matching ordinal 18.
            stmt.bindString(19, prnsid);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, StudentInfo entity) {
        // Makes the same bindings as the SQLiteStatement overload, for greenDAO's Database
        // statement type. Keep both in step when a column changes.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String birthday = entity.getBirthday();
        if (birthday != null) {
            stmt.bindString(2, birthday);
        }

        String classno = entity.getClassNo();
        if (classno != null) {
            stmt.bindString(3, classno);
        }

        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(4, country);
        }

        String hpe = entity.getHpe();
        if (hpe != null) {
            stmt.bindString(5, hpe);
        }

        Integer stdid = entity.getStdId();
        if (stdid != null) {
            // Same Integer-to-long widening as in the other overload. A null value leaves STDID
            // NULL.
            stmt.bindLong(6, stdid);
        }

        String idno = entity.getIdno();
        if (idno != null) {
            stmt.bindString(7, idno);
        }

        String mail = entity.getMail();
        if (mail != null) {
            stmt.bindString(8, mail);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(9, name);
        }

        String no = entity.getSeatNo();
        if (no != null) {
            stmt.bindString(10, no);
        }

        String sex = entity.getSex();
        if (sex != null) {
            stmt.bindString(11, sex);
        }

        String seyear = entity.getEntryYear();
        if (seyear != null) {
            stmt.bindString(12, seyear);
        }

        String stdno = entity.getStdNo();
        if (stdno != null) {
            stmt.bindString(13, stdno);
        }

        String year = entity.getGrade();
        if (year != null) {
            stmt.bindString(14, year);
        }

        String pic = entity.getPic();
        if (pic != null) {
            stmt.bindString(15, pic);
        }

        String rfidkey10 = entity.getRfidKey10();
        if (rfidkey10 != null) {
            stmt.bindString(16, rfidkey10);
        }

        String rfidkey16 = entity.getRfidKey16();
        if (rfidkey16 != null) {
            stmt.bindString(17, rfidkey16);
        }

        String rfidkeyout = entity.getRfidKeyOut();
        if (rfidkeyout != null) {
            stmt.bindString(18, rfidkeyout);
        }

        String prnsid = entity.getPrnSid();
        if (prnsid != null) {
            stmt.bindString(19, prnsid);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row. A NULL key gives null
        // rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public StudentInfo readEntity(Cursor cursor, int offset) {
        // Builds a new entity from nineteen consecutive columns. With offset 0 it reads columns 0
        // through 18, and with offset 5 it reads columns 5 through 23. The constructor arguments
        // must follow the column order.
        StudentInfo entity = new StudentInfo(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // birthday
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // classno
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // country
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // hpe
                cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // stdid
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // idno
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // mail
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // name
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // no
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // sex
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // seyear
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // stdno
                cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // year
                cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // pic
                cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // rfid_key10
                cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // rfid_key16
                cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // rfid_keyout
                cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18) // prn_sid
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, StudentInfo entity, int offset) {
        // Refills an existing entity in place. Every field is overwritten, so a NULL column clears
        // the value it held.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBirthday(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setClassNo(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCountry(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setHpe(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // getInt matches the Integer setter. When STDID is NULL, setStdId receives null.
        entity.setStdId(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setIdno(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMail(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        // The NO column goes back into the seat number.
        entity.setSeatNo(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setSex(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        // SEYEAR goes back into the entry year, mirroring bindValues.
        entity.setEntryYear(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setStdNo(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        // YEAR goes back into the grade.
        entity.setGrade(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setPic(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setRfidKey10(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setRfidKey16(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setRfidKeyOut(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setPrnSid(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
    }

    @Override
    protected final Long updateKeyAfterInsert(StudentInfo entity, long rowId) {
        // rowId is the id SQLite gave the inserted row. Storing it lets getKey, hasKey and later
        // updates address the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(StudentInfo entity) {
        // Returns null for a null entity instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(StudentInfo entity) {
        // Calls getId directly, so the entity must not be null. The result is false for a student
        // with no id yet, such as one built before insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Always true, so the base class may change these entities, for example by the key write
        // in updateKeyAfterInsert.
        return true;
    }

}
