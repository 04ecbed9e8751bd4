/*
 * Persists FollowLessonEntity records in the FOLLOW_LESSON SQLite table, an auto-assigned _id plus
 * 31 data columns, through greenDAO's AbstractDao, which owns the statements and queries and calls
 * back here to move values. On write, bindValues copies each getter into a prepared statement at
 * ordinal plus one. So the last column, signFood with ordinal 31, lands on parameter 32. On read,
 * readEntity takes each column from cursor position offset plus ordinal. TABLEID is the only
 * non-key integer column and every other field is text, so every other field comes back as the
 * string that was stored.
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
import app.model.FollowLessonEntity;

/**
 * Maps followed lessons (FollowLessonEntity) to FOLLOW_LESSON, one row per identity and lesson.
 */
public class FollowLessonDao extends AbstractDao<FollowLessonEntity, Long> {

    /**
     * Kept equal to the quoted name in createTable and dropTable, so raw SQL built from it reaches
     * the same table.
     */
    public static final String TABLENAME = "FOLLOW_LESSON";

    /**
     * Ordinals must match the column order in createTable, the bind indexes (ordinal plus one)
     * and the cursor offsets in readEntity.
     */
    public static class Properties {
        /**
         * The only property with the primary-key flag set. Its ordinal 0 is why readKey and
         * readEntity take the id from offset + 0.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Idno = new Property(1, String.class, "idno", false, "IDNO");
        /**
         * The one Integer data property; its column is INTEGER, and binding and reading it use the
         * long and int calls instead of the string ones used for every other data field.
         */
        public final static Property Tableid = new Property(2, Integer.class, "tableid", false, "TABLEID");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        /**
         * Property names such as lessonNo are the Java field names, while column names like
         * LESSON_NO are what SQL uses; query conditions built from these objects map one to the
         * other.
         */
        public final static Property LessonNo = new Property(4, String.class, "lessonNo", false, "LESSON_NO");
        /**
         * This date and the next three are plain String values in TEXT columns, so SQL ordering or
         * comparison on them is by text, not by calendar value.
         */
        public final static Property StartDate = new Property(5, String.class, "startDate", false, "START_DATE");
        public final static Property EndDate = new Property(6, String.class, "endDate", false, "END_DATE");
        public final static Property SignStartDate = new Property(7, String.class, "signStartDate", false, "SIGN_START_DATE");
        public final static Property SignEndDate = new Property(8, String.class, "signEndDate", false, "SIGN_END_DATE");
        public final static Property State = new Property(9, String.class, "state", false, "STATE");
        public final static Property Sign = new Property(10, String.class, "sign", false, "SIGN");
        public final static Property HandleName = new Property(11, String.class, "handleName", false, "HANDLE_NAME");
        public final static Property HandlePeople = new Property(12, String.class, "handlePeople", false, "HANDLE_PEOPLE");
        public final static Property Place = new Property(13, String.class, "place", false, "PLACE");
        public final static Property Number1 = new Property(14, String.class, "number1", false, "NUMBER1");
        public final static Property Number2 = new Property(15, String.class, "number2", false, "NUMBER2");
        public final static Property NewHours = new Property(16, String.class, "newHours", false, "NEW_HOURS");
        public final static Property NewNo = new Property(17, String.class, "newNo", false, "NEW_NO");
        public final static Property LessonType = new Property(18, String.class, "lessonType", false, "LESSON_TYPE");
        public final static Property LessonType2 = new Property(19, String.class, "lessonType2", false, "LESSON_TYPE2");
        public final static Property Area = new Property(20, String.class, "area", false, "AREA");
        public final static Property Course = new Property(21, String.class, "course", false, "COURSE");
        public final static Property DomainId = new Property(22, String.class, "domainId", false, "DOMAIN_ID");
        public final static Property DomainId2 = new Property(23, String.class, "domainId2", false, "DOMAIN_ID2");
        public final static Property Purpose = new Property(24, String.class, "purpose", false, "PURPOSE");
        public final static Property TargetUnit = new Property(25, String.class, "targetUnit", false, "TARGET_UNIT");
        public final static Property ProfessorNames = new Property(26, String.class, "professorNames", false, "PROFESSOR_NAMES");
        public final static Property Lunch = new Property(27, String.class, "lunch", false, "LUNCH");
        public final static Property Food = new Property(28, String.class, "food", false, "FOOD");
        public final static Property SchType = new Property(29, String.class, "schType", false, "SCH_TYPE");
        public final static Property SignState = new Property(30, String.class, "signState", false, "SIGN_STATE");
        /**
         * Highest ordinal, 31, so the table has 32 columns, which is also the number of parameters
         * bindValues fills.
         */
        public final static Property SignFood = new Property(31, String.class, "signFood", false, "SIGN_FOOD");
    }


    /**
     * Passes the config and session straight to AbstractDao; the config's column list, taken from
     * Properties, decides the statements that bindValues fills.
     */
    public FollowLessonDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Only _id is constrained: no UNIQUE constraint covers IDNO or LESSON_NO, so the table
        // itself accepts a second row with the same pair. AUTOINCREMENT keeps ids from being
        // reused after deletes.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"FOLLOW_LESSON\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"IDNO\" TEXT," + // 1: idno
                "\"TABLEID\" INTEGER," + // 2: tableid
                "\"NAME\" TEXT," + // 3: name
                "\"LESSON_NO\" TEXT," + // 4: lessonNo
                "\"START_DATE\" TEXT," + // 5: startDate
                "\"END_DATE\" TEXT," + // 6: endDate
                "\"SIGN_START_DATE\" TEXT," + // 7: signStartDate
                "\"SIGN_END_DATE\" TEXT," + // 8: signEndDate
                "\"STATE\" TEXT," + // 9: state
                "\"SIGN\" TEXT," + // 10: sign
                "\"HANDLE_NAME\" TEXT," + // 11: handleName
                "\"HANDLE_PEOPLE\" TEXT," + // 12: handlePeople
                "\"PLACE\" TEXT," + // 13: place
                "\"NUMBER1\" TEXT," + // 14: number1
                "\"NUMBER2\" TEXT," + // 15: number2
                "\"NEW_HOURS\" TEXT," + // 16: newHours
                "\"NEW_NO\" TEXT," + // 17: newNo
                "\"LESSON_TYPE\" TEXT," + // 18: lessonType
                "\"LESSON_TYPE2\" TEXT," + // 19: lessonType2
                "\"AREA\" TEXT," + // 20: area
                "\"COURSE\" TEXT," + // 21: course
                "\"DOMAIN_ID\" TEXT," + // 22: domainId
                "\"DOMAIN_ID2\" TEXT," + // 23: domainId2
                "\"PURPOSE\" TEXT," + // 24: purpose
                "\"TARGET_UNIT\" TEXT," + // 25: targetUnit
                "\"PROFESSOR_NAMES\" TEXT," + // 26: professorNames
                "\"LUNCH\" TEXT," + // 27: lunch
                "\"FOOD\" TEXT," + // 28: food
                "\"SCH_TYPE\" TEXT," + // 29: schType
                "\"SIGN_STATE\" TEXT," + // 30: signState
                "\"SIGN_FOOD\" TEXT);"); // 31: signFood
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists as true turns dropping a missing table into a no-op instead of an SQL error;
        // when the table exists, all its rows are lost with it.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FOLLOW_LESSON\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, FollowLessonEntity entity) {
        // The compiled statement is reused across entities, so clearing first makes every field
        // that is null below end up NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // Skipping a null id leaves parameter 1 NULL, so an insert lets SQLite assign the next
        // _id, which updateKeyAfterInsert then copies back.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // idno is ordinal 1 and parameter 2; a null idno is stored as NULL, not as an empty
        // string.
        String idno = entity.getIdno();
        if (idno != null) {
            stmt.bindString(2, idno);
        }

        // The Integer is unboxed and widened to long for bindLong: a tableid of 5 is written to
        // parameter 3 as 5L and read back with getInt at offset + 2.
        Integer tableid = entity.getTableid();
        if (tableid != null) {
            stmt.bindLong(3, tableid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }

        String lessonNo = entity.getLessonNo();
        if (lessonNo != null) {
            stmt.bindString(5, lessonNo);
        }

        // startDate has ordinal 5 and binds to parameter 6; the string is stored unchanged, with
        // no date parsing or format check.
        String startDate = entity.getStartDate();
        if (startDate != null) {
            stmt.bindString(6, startDate);
        }

        String endDate = entity.getEndDate();
        if (endDate != null) {
            stmt.bindString(7, endDate);
        }

        String signStartDate = entity.getSignStartDate();
        if (signStartDate != null) {
            stmt.bindString(8, signStartDate);
        }

        String signEndDate = entity.getSignEndDate();
        if (signEndDate != null) {
            stmt.bindString(9, signEndDate);
        }

        // Every remaining field follows the same rule, parameter equals ordinal plus one: state
        // has ordinal 9 and binds to parameter 10.
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(10, state);
        }

        String sign = entity.getSign();
        if (sign != null) {
            stmt.bindString(11, sign);
        }

        String handleName = entity.getHandleName();
        if (handleName != null) {
            stmt.bindString(12, handleName);
        }

        String handlePeople = entity.getHandlePeople();
        if (handlePeople != null) {
            stmt.bindString(13, handlePeople);
        }

        String place = entity.getPlace();
        if (place != null) {
            stmt.bindString(14, place);
        }

        // number1 and number2 are String fields bound with bindString, so the text they hold is
        // stored as TEXT without numeric conversion.
        String number1 = entity.getNumber1();
        if (number1 != null) {
            stmt.bindString(15, number1);
        }

        String number2 = entity.getNumber2();
        if (number2 != null) {
            stmt.bindString(16, number2);
        }

        String newHours = entity.getNewHours();
        if (newHours != null) {
            stmt.bindString(17, newHours);
        }

        String newNo = entity.getNewNo();
        if (newNo != null) {
            stmt.bindString(18, newNo);
        }

        // lessonType and lessonType2 are separate columns at parameters 19 and 20; swapping these
        // two indexes would quietly store each value in the other's column.
        String lessonType = entity.getLessonType();
        if (lessonType != null) {
            stmt.bindString(19, lessonType);
        }

        String lessonType2 = entity.getLessonType2();
        if (lessonType2 != null) {
            stmt.bindString(20, lessonType2);
        }

        String area = entity.getArea();
        if (area != null) {
            stmt.bindString(21, area);
        }

        String course = entity.getCourse();
        if (course != null) {
            stmt.bindString(22, course);
        }

        String domainId = entity.getDomainId();
        if (domainId != null) {
            stmt.bindString(23, domainId);
        }

        String domainId2 = entity.getDomainId2();
        if (domainId2 != null) {
            stmt.bindString(24, domainId2);
        }

        String purpose = entity.getPurpose();
        if (purpose != null) {
            stmt.bindString(25, purpose);
        }

        String targetUnit = entity.getTargetUnit();
        if (targetUnit != null) {
            stmt.bindString(26, targetUnit);
        }

        // Fields from here to the end bind at 27 through 32. A column appended to the table would
        // take ordinal 32 and parameter 33 here, and offset + 32 in both readEntity methods.
        String professorNames = entity.getProfessorNames();
        if (professorNames != null) {
            stmt.bindString(27, professorNames);
        }

        String lunch = entity.getLunch();
        if (lunch != null) {
            stmt.bindString(28, lunch);
        }

        String food = entity.getFood();
        if (food != null) {
            stmt.bindString(29, food);
        }

        String schType = entity.getSchType();
        if (schType != null) {
            stmt.bindString(30, schType);
        }

        // signState, ordinal 30, binds to parameter 31. Reordering it with signFood must be
        // matched in createTable, Properties and both readEntity methods.
        String signState = entity.getSignState();
        if (signState != null) {
            stmt.bindString(31, signState);
        }

        // signFood is the last column, ordinal 31, so parameter 32 is the highest index bound
        // here. For an update, AbstractDao binds the key after these, at parameter 33.
        String signFood = entity.getSignFood();
        if (signFood != null) {
            stmt.bindString(32, signFood);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FollowLessonEntity entity) {
        // Same bindings for greenDAO's Database wrapper statement. Both overloads must keep
        // identical indexes, since rows written by either are read back by the same readEntity.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL here too, so inserts through either overload get
            // an assigned id.
            stmt.bindLong(1, id);
        }

        String idno = entity.getIdno();
        if (idno != null) {
            stmt.bindString(2, idno);
        }

        // Same widening as the SQLiteStatement overload: the Integer unboxes to int and is passed
        // as a long to parameter 3.
        Integer tableid = entity.getTableid();
        if (tableid != null) {
            stmt.bindLong(3, tableid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }

        String lessonNo = entity.getLessonNo();
        if (lessonNo != null) {
            stmt.bindString(5, lessonNo);
        }

        String startDate = entity.getStartDate();
        if (startDate != null) {
            stmt.bindString(6, startDate);
        }

        String endDate = entity.getEndDate();
        if (endDate != null) {
            stmt.bindString(7, endDate);
        }

        String signStartDate = entity.getSignStartDate();
        if (signStartDate != null) {
            stmt.bindString(8, signStartDate);
        }

        String signEndDate = entity.getSignEndDate();
        if (signEndDate != null) {
            stmt.bindString(9, signEndDate);
        }

        String state = entity.getState();
        if (state != null) {
            stmt.bindString(10, state);
        }

        String sign = entity.getSign();
        if (sign != null) {
            stmt.bindString(11, sign);
        }

        String handleName = entity.getHandleName();
        if (handleName != null) {
            stmt.bindString(12, handleName);
        }

        String handlePeople = entity.getHandlePeople();
        if (handlePeople != null) {
            stmt.bindString(13, handlePeople);
        }

        String place = entity.getPlace();
        if (place != null) {
            stmt.bindString(14, place);
        }

        String number1 = entity.getNumber1();
        if (number1 != null) {
            stmt.bindString(15, number1);
        }

        String number2 = entity.getNumber2();
        if (number2 != null) {
            stmt.bindString(16, number2);
        }

        String newHours = entity.getNewHours();
        if (newHours != null) {
            stmt.bindString(17, newHours);
        }

        String newNo = entity.getNewNo();
        if (newNo != null) {
            stmt.bindString(18, newNo);
        }

        String lessonType = entity.getLessonType();
        if (lessonType != null) {
            stmt.bindString(19, lessonType);
        }

        String lessonType2 = entity.getLessonType2();
        if (lessonType2 != null) {
            stmt.bindString(20, lessonType2);
        }

        String area = entity.getArea();
        if (area != null) {
            stmt.bindString(21, area);
        }

        String course = entity.getCourse();
        if (course != null) {
            stmt.bindString(22, course);
        }

        String domainId = entity.getDomainId();
        if (domainId != null) {
            stmt.bindString(23, domainId);
        }

        String domainId2 = entity.getDomainId2();
        if (domainId2 != null) {
            stmt.bindString(24, domainId2);
        }

        String purpose = entity.getPurpose();
        if (purpose != null) {
            stmt.bindString(25, purpose);
        }

        String targetUnit = entity.getTargetUnit();
        if (targetUnit != null) {
            stmt.bindString(26, targetUnit);
        }

        String professorNames = entity.getProfessorNames();
        if (professorNames != null) {
            stmt.bindString(27, professorNames);
        }

        String lunch = entity.getLunch();
        if (lunch != null) {
            stmt.bindString(28, lunch);
        }

        String food = entity.getFood();
        if (food != null) {
            stmt.bindString(29, food);
        }

        String schType = entity.getSchType();
        if (schType != null) {
            stmt.bindString(30, schType);
        }

        String signState = entity.getSignState();
        if (signState != null) {
            stmt.bindString(31, signState);
        }

        // Ends at parameter 32, matching the other overload and the 32 columns of createTable.
        String signFood = entity.getSignFood();
        if (signFood != null) {
            stmt.bindString(32, signFood);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads just the key column, letting the DAO identify the row before building a full
        // entity; a NULL _id comes back as null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public FollowLessonEntity readEntity(Cursor cursor, int offset) {
        // Arguments reach the constructor in column order, so its parameter order must match the
        // ordinals. offset lets the columns start past other tables' columns in a joined cursor;
        // offset 4 puts id at 4 and signFood at 35. Every NULL column becomes null, and tableid is
        // read with getInt into an Integer.
        FollowLessonEntity entity = new FollowLessonEntity(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // idno
                cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // tableid
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // lessonNo
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // startDate
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // endDate
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // signStartDate
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // signEndDate
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // state
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // sign
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // handleName
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // handlePeople
                cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // place
                cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // number1
                cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // number2
                cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // newHours
                cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // newNo
                cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // lessonType
                cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // lessonType2
                cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // area
                cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // course
                cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // domainId
                cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // domainId2
                cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // purpose
                cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // targetUnit
                cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // professorNames
                cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // lunch
                cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // food
                cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29), // schType
                cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30), // signState
                cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31) // signFood
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, FollowLessonEntity entity, int offset) {
        // Overwrites every field of an existing instance from the row, so a field whose column is
        // NULL is set to null rather than left as it was.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIdno(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // tableid is the only field read with getInt; the other data fields use getString.
        entity.setTableid(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLessonNo(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setStartDate(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setEndDate(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSignStartDate(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setSignEndDate(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setState(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setSign(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setHandleName(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setHandlePeople(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setPlace(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setNumber1(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setNumber2(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setNewHours(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setNewNo(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setLessonType(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setLessonType2(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setArea(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setCourse(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setDomainId(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setDomainId2(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setPurpose(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setTargetUnit(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setProfessorNames(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setLunch(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setFood(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setSchType(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));
        entity.setSignState(cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30));
        // signFood comes from offset + 31, the same ordinal that bindValues turns into parameter
        // 32; moving one without the other would shift values between columns.
        entity.setSignFood(cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31));
    }

    @Override
    protected final Long updateKeyAfterInsert(FollowLessonEntity entity, long rowId) {
        // Receives the row id returned by the insert and writes it into the entity, so hasKey
        // becomes true and later updates or deletes reach the same row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(FollowLessonEntity entity) {
        // Returns null for a null entity instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(FollowLessonEntity entity) {
        // A non-null id means the entity is treated as stored: AbstractDao.save updates it then,
        // and inserts it when the id is null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets AbstractDao run update calls for this entity type.
        return true;
    }

}
