/*
 * Converts PersonRecord objects to and from rows of the twelve-column TEABAS SQLite table for
 * AbstractDao, which performs the database operations. The key is kept in the entity's record id
 * through getRecordId and setRecordId. Several columns take their values from differently named
 * accessors: TEANAME from getName, TEAMAIL from getEmail, TEAPIC from getPic and SCHNO from
 * getSchoolNo. The bindValues pair writes fields into parameters, readKey and readEntity read them
 * back from a cursor, and createTable and dropTable manage the table. All of them use the column
 * order given by the Properties ordinals.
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
import app.model.PersonRecord;

/**
 * Maps teacher records (PersonRecord) to TEABAS; a teacher with several positions has one row per
 * position.
 */
public class TeabasDao extends AbstractDao<PersonRecord, Long> {

    /**
     * Must equal the quoted table name in createTable and dropTable.
     */
    public static final String TABLENAME = "TEABAS";

    /**
     * Ordinals must match the column order in createTable, the bind indexes (ordinal plus one)
     * and the cursor offsets in readEntity.
     */
    public static class Properties {
        /**
         * Primary key property. It is stored in _id, the first column, and held in the entity as
         * the record id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Arrivedate = new Property(1, String.class, "arrivedate", false, "ARRIVEDATE");
        public final static Property Atschool = new Property(2, String.class, "atschool", false, "ATSCHOOL");
        public final static Property Birthday = new Property(3, String.class, "birthday", false, "BIRTHDAY");
        public final static Property Idno = new Property(4, String.class, "idno", false, "IDNO");
        public final static Property Pos_id = new Property(5, String.class, "pos_id", false, "POS_ID");
        public final static Property Teachdate = new Property(6, String.class, "teachdate", false, "TEACHDATE");
        /**
         * The only numeric field besides the key. It is declared Integer here, stored in an
         * INTEGER column, bound with bindLong and read with getInt.
         */
        public final static Property Teaid = new Property(7, Integer.class, "teaid", false, "TEAID");
        public final static Property Teaname = new Property(8, String.class, "teaname", false, "TEANAME");
        public final static Property Teamail = new Property(9, String.class, "teamail", false, "TEAMAIL");
        public final static Property Teapic = new Property(10, String.class, "teapic", false, "TEAPIC");
        public final static Property Schno = new Property(11, String.class, "schno", false, "SCHNO");
    }


    public TeabasDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, running this on an existing table does nothing instead of
        // failing. AUTOINCREMENT keeps deleted ids from being reused. Column positions here must
        // stay aligned with Properties, both bindValues overloads and both readEntity methods.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"TEABAS\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ARRIVEDATE\" TEXT," + // 1: arrivedate
                "\"ATSCHOOL\" TEXT," + // 2: atschool
                "\"BIRTHDAY\" TEXT," + // 3: birthday
                "\"IDNO\" TEXT," + // 4: idno
                "\"POS_ID\" TEXT," + // 5: pos_id
                "\"TEACHDATE\" TEXT," + // 6: teachdate
                "\"TEAID\" INTEGER," + // 7: teaid
                "\"TEANAME\" TEXT," + // 8: teaname
                "\"TEAMAIL\" TEXT," + // 9: teamail
                "\"TEAPIC\" TEXT," + // 10: teapic
                "\"SCHNO\" TEXT);"); // 11: schno
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Removes the table with all its rows. With ifExists false, a missing table makes execSQL
        // throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TEABAS\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PersonRecord entity) {
        // The statement is reused. Clearing first makes each null field skipped below bind as NULL
        // instead of keeping the previous record's value.
        stmt.clearBindings();

        Long id = entity.getRecordId();
        // The key comes from getRecordId. When it is null, parameter 1 stays NULL and SQLite
        // assigns a new row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String arrivedate = entity.getArrivedate();
        if (arrivedate != null) {
            stmt.bindString(2, arrivedate);
        }

        String atschool = entity.getAtschool();
        if (atschool != null) {
            stmt.bindString(3, atschool);
        }

        String birthday = entity.getBirthday();
        if (birthday != null) {
            stmt.bindString(4, birthday);
        }

        String idno = entity.getIdno();
        if (idno != null) {
            stmt.bindString(5, idno);
        }

        String posid = entity.getPosId();
        if (posid != null) {
            // Bind indexes are one-based: pos_id has ordinal 5 and is bound at parameter 6.
            stmt.bindString(6, posid);
        }

        String teachdate = entity.getTeachdate();
        if (teachdate != null) {
            stmt.bindString(7, teachdate);
        }

        Integer teaid = entity.getTeaId();
        if (teaid != null) {
            // The Integer is widened to long for bindLong. A null teaid leaves TEAID NULL rather
            // than 0.
            stmt.bindLong(8, teaid);
        }

        String teaname = entity.getName();
        if (teaname != null) {
            // TEANAME is filled from getName.
            stmt.bindString(9, teaname);
        }

        String teamail = entity.getEmail();
        if (teamail != null) {
            // TEAMAIL is filled from getEmail.
            stmt.bindString(10, teamail);
        }

        String teapic = entity.getPic();
        if (teapic != null) {
            stmt.bindString(11, teapic);
        }

        String schno = entity.getSchoolNo();
        if (schno != null) {
            // schno is the last of the twelve parameters, at ordinal 11 plus one.
            stmt.bindString(12, schno);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PersonRecord entity) {
        // Makes the same bindings as the SQLiteStatement overload, for greenDAO's Database
        // statement type. Change both together.
        stmt.clearBindings();

        Long id = entity.getRecordId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String arrivedate = entity.getArrivedate();
        if (arrivedate != null) {
            stmt.bindString(2, arrivedate);
        }

        String atschool = entity.getAtschool();
        if (atschool != null) {
            stmt.bindString(3, atschool);
        }

        String birthday = entity.getBirthday();
        if (birthday != null) {
            stmt.bindString(4, birthday);
        }

        String idno = entity.getIdno();
        if (idno != null) {
            stmt.bindString(5, idno);
        }

        String posid = entity.getPosId();
        if (posid != null) {
            stmt.bindString(6, posid);
        }

        String teachdate = entity.getTeachdate();
        if (teachdate != null) {
            stmt.bindString(7, teachdate);
        }

        Integer teaid = entity.getTeaId();
        if (teaid != null) {
            stmt.bindLong(8, teaid);
        }

        String teaname = entity.getName();
        if (teaname != null) {
            stmt.bindString(9, teaname);
        }

        String teamail = entity.getEmail();
        if (teamail != null) {
            stmt.bindString(10, teamail);
        }

        String teapic = entity.getPic();
        if (teapic != null) {
            stmt.bindString(11, teapic);
        }

        String schno = entity.getSchoolNo();
        if (schno != null) {
            stmt.bindString(12, schno);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this record's columns start in the cursor row. A NULL key gives null
        // rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public PersonRecord readEntity(Cursor cursor, int offset) {
        // Builds a new record from twelve consecutive columns. With offset 3 it reads columns 3
        // through 14. The constructor arguments must follow the column order.
        PersonRecord entity = new PersonRecord(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // arrivedate
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // atschool
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // birthday
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // idno
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // pos_id
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // teachdate
                cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // teaid
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // teaname
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // teamail
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // teapic
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // schno
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, PersonRecord entity, int offset) {
        // Refills an existing record in place, starting with the key in the record id. A NULL
        // column clears the field.
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setArrivedate(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAtschool(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBirthday(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIdno(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPosId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTeachdate(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // getInt matches the Integer setter. When TEAID is NULL, setTeaId receives null.
        entity.setTeaId(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        // TEANAME and TEAMAIL go back through setName and setEmail, mirroring bindValues.
        entity.setName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setEmail(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setPic(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setSchoolNo(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
    }

    @Override
    protected final Long updateKeyAfterInsert(PersonRecord entity, long rowId) {
        // rowId is the id SQLite gave the inserted row. It is stored in the record id, where
        // getKey and hasKey look.
        entity.setRecordId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(PersonRecord entity) {
        if (entity != null) {
            // Returns null for a null entity instead of throwing.
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(PersonRecord entity) {
        // Calls getRecordId directly, so the entity must not be null. The result is false for a
        // record with no id yet, such as one built before insert.
        return entity.getRecordId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Always true, so the base class may change these entities, for example by the key write
        // in updateKeyAfterInsert.
        return true;
    }

}
