/*
 * Stores inventory entries in the encrypted database and answers the lookup and counting queries
 * over them. Entries are bulk-imported from a JSON array, marked checked one at a time, and can
 * have their inventory time blanked again by id or by time. Most queries filter by check number.
 * Status "1" means a non-empty check status and "2" an empty or null one, in both the raw-SQL
 * counts and queryByCheckNo. The singleton keeps one DAO session, and the raw queries run on that
 * session's database.
 */
package app.data;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppLog;
import app.model.DaoMaster;
import app.model.DaoSession;
import app.model.LInventory;
import app.security.CipherHelper;
import app.security.Prefs;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;
import tw.com.gartavan.app.scss12.schapp.schema.L_InventoryDao;

public class InventoryStore {

    private static InventoryStore instance;
    private final DaoSession session;
    private final L_InventoryDao dao;

    /**
     * Opens the same database file name as InventoryOrderStore, with the key decrypted the same
     * way. The session is kept, not just the DAO, so raw SQL can run on its database.
     */
    private InventoryStore(Context ctx) {
        Prefs p = new Prefs(ctx);
        CipherHelper cipher = new CipherHelper(ctx, p);
        String key = cipher.decrypt(p.getDbKey());

        SchoolDbHelper dbHelper = new SchoolDbHelper(ctx, "alleEn2.db", null);
        DaoMaster master = new DaoMaster(dbHelper.getEncryptedWritableDb(key));

        session = master.newSession();
        dao = session.getLInventoryDao();
    }

    public static InventoryStore getInstance(Context ctx) {
        if (instance == null) {
            instance = new InventoryStore(ctx.getApplicationContext());
        }
        return instance;
    }

    private void deleteAll() {
        dao.deleteAll();
    }

    /**
     * Loads by primary key, so the id must exist. Sets the check type to "1" and records the time
     * and status. The shelf changes only when a non-empty value is given, so passing "" keeps the
     * stored shelf.
     */
    public void markChecked(long id, String invTime, String status, String shelf) {
        LInventory item = dao.load(id);
        item.setCheckType("1");
        item.setCheckStatus(status);
        item.setInvTime(invTime);
        if (!shelf.equals("")) item.setShelf(shelf);
        dao.update(item);
    }

    /**
     * Each field that is missing or null becomes "". All entries are inserted in one transaction
     * after the loop, so an element that throws, such as one without an id, stops the import
     * before anything is written.
     */
    public void importInventory(JSONArray items) throws JSONException {
        AppLog.log("daoL_Inventory", "para = " + items.length());
        List<LInventory> list = new ArrayList<>();

        for (int i = 0; i < items.length(); i++) {
            JSONObject obj = items.getJSONObject(i);
            String checkDate = obj.isNull("chk_date") ? "" : obj.getString("chk_date");
            String noBook = obj.isNull("no_book") ? "" : obj.getString("no_book");
            String checkNo = obj.isNull("chk_no") ? "" : obj.getString("chk_no");
            String checkStatus = obj.isNull("chk_status") ? "" : obj.getString("chk_status");
            String bkName = obj.isNull("bk_name") ? "" : obj.getString("bk_name");
            String bkGrp = obj.isNull("bk_grp") ? "" : obj.getString("bk_grp");
            String bkSpe = obj.isNull("bk_spe") ? "" : obj.getString("bk_spe");
            String bkPlace = obj.isNull("bk_place") ? "" : obj.getString("bk_place");
            String bkStatus = obj.isNull("bk_status") ? "" : obj.getString("bk_status");
            String bkIndex = obj.isNull("bk_index") ? "" : obj.getString("bk_index");
            String checkType = obj.isNull("check_type") ? "" : obj.getString("check_type");
            String checkUser = obj.isNull("chk_user") ? "" : obj.getString("chk_user");
            String boxId = obj.isNull("BOXid") ? "" : obj.getString("BOXid");
            String shelf = obj.isNull("shelf") ? "" : obj.getString("shelf");
            // Only the exact lower-case word is rewritten, e.g. "box12" becomes "BOX12", while
            // "Box12" stays as it is.
            boxId = boxId.replaceAll("box", "BOX");
            // The id is read with getInt, so it must fit in an int before it is widened to long.
            long id = obj.getInt("id");

            LInventory item = new LInventory(null, checkDate, checkNo, checkStatus, checkType,
                    checkUser, noBook, bkName, bkGrp, bkSpe, bkIndex, bkPlace,
                    bkStatus, null, id, boxId, shelf);
            list.add(item);
        }
        dao.insertInTx(list);
    }

    public void clear() {
        deleteAll();
    }

    // "1" counts entries that have a check status, "2" those without one, anything else all of them.
    private Integer countByCheckStatus(String checkNo, String status) {
        AppLog.log("daoL_Inventory", "getCount");
        // The status filter is appended as SQL text; only the check number is bound as a
        // parameter. The count is of distinct ids.
        String filter = "";
        switch (status) {
            case "1":
                filter = " and (" + L_InventoryDao.Properties.Check_status.columnName + " is not null and "
                        + L_InventoryDao.Properties.Check_status.columnName + " != '' )";
                break;
            case "2":
                filter = " and (" + L_InventoryDao.Properties.Check_status.columnName + " is null or "
                        + L_InventoryDao.Properties.Check_status.columnName + " = '' )";
                break;
        }

        // For status "1" the query reads like "... where <check_no> = ? and (<check_status> is not
        // null and <check_status> != '' )". For any other value outside "1" and "2" it is just the
        // check-number condition.
        String query = "SELECT COUNT (DISTINCT " + L_InventoryDao.Properties.Id.columnName + ") from L__INVENTORY where "
                + L_InventoryDao.Properties.Check_no.columnName + " = ? " + filter;
        AppLog.log("daoL_Inventory", "query = " + query);

        Cursor c = session.getDatabase().rawQuery(query, new String[]{String.valueOf(checkNo)});
        int count = 0;
        // An empty cursor leaves the count at 0.
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        c.close();
        AppLog.log("daoL_Inventory", "count = " + count);
        return count;
    }

    // Inventory times shared by more than one entry that is not in a box.
    public List<JSONObject> getInvTimeCounts() {
        List<JSONObject> times = new ArrayList<>();
        // Groups the non-empty times of entries whose box id is null or empty. The count > 1 check
        // below drops times used once, e.g. a time shared by 3 unboxed entries yields {"time":
        // that time, "count": 3}.
        String query = "SELECT INV_TIME, COUNT (INV_TIME) as count from L__INVENTORY where ("
                + L_InventoryDao.Properties.Inv_time.columnName + " is not null and "
                + L_InventoryDao.Properties.Inv_time.columnName + " != '' ) and ("
                + L_InventoryDao.Properties.Boxid.columnName + " is null or "
                + L_InventoryDao.Properties.Boxid.columnName + " = '') group by "
                + L_InventoryDao.Properties.Inv_time.columnName;
        AppLog.log("daoL_Inventory", "query = " + query);

        Cursor c = session.getDatabase().rawQuery(query, null);
        if (c != null && c.moveToFirst()) {
            do {
                String time = c.getString(0);
                int count = c.getInt(1);
                if (count > 1) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("time", time);
                        obj.put("count", count);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    times.add(obj);
                }
            } while (c.moveToNext());
        }
        c.close();
        return times;
    }

    /**
     * Three counts in a fixed order: index 0 counts all entries, 1 those with a status and 2 those
     * without. "all" matches neither case in countByCheckStatus, so that count gets no status
     * filter.
     */
    public long[] countStatuses(String checkNo) {
        long[] counts = new long[]{0, 0, 0};
        String[] statuses = {"all", "1", "2"};
        for (int i = 0; i < counts.length; i++) {
            counts[i] = countByCheckStatus(checkNo, statuses[i]);
        }
        return counts;
    }

    /**
     * Removes no row. It blanks the inventory time of the entries with this id and writes them
     * back in one transaction, which takes them out of time-based queries such as getByCheckNo and
     * countByInvTime.
     */
    public void deleteById(Long id) {
        AppLog.log("daoL_Inventory", "id = " + id);
        QueryBuilder<LInventory> qb = newQuery();
        qb.where(L_InventoryDao.Properties.Id.eq(id));
        List<LInventory> list = qb.list();
        AppLog.log("daoL_Inventory", "list.size() = " + list.size());
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setInvTime("");
        }
        dao.updateInTx(list);
    }

    /**
     * Only entries with a non-empty inventory time are returned, earliest time first.
     */
    public List<LInventory> getByCheckNo(String checkNo) {
        QueryBuilder<LInventory> qb = dao.queryBuilder();
        qb.where(
                L_InventoryDao.Properties.Check_no.eq(checkNo),
                L_InventoryDao.Properties.Inv_time.isNotNull(),
                L_InventoryDao.Properties.Inv_time.notEq("")
        );
        qb.orderAsc(L_InventoryDao.Properties.Inv_time);
        return qb.list();
    }

    public List<LInventory> getByInvTime(String invTime) {
        QueryBuilder<LInventory> qb = newQuery();
        qb.where(L_InventoryDao.Properties.Inv_time.eq(invTime));
        return qb.list();
    }

    /**
     * With a null check number this counts entries with a non-empty time across all check numbers.
     * Any query error is logged and gives 0.
     */
    public long countByInvTime(String checkNo) {
        QueryBuilder<LInventory> qb = dao.queryBuilder();
        if (checkNo != null) {
            qb.where(L_InventoryDao.Properties.Inv_time.isNotNull(),
                    L_InventoryDao.Properties.Inv_time.notEq(""),
                    L_InventoryDao.Properties.Check_no.eq(checkNo));
        } else {
            qb.where(L_InventoryDao.Properties.Inv_time.isNotNull(),
                    L_InventoryDao.Properties.Inv_time.notEq(""));
        }
        try {
            return qb.list() != null ? qb.count() : 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the builder without running it, so callers can add conditions or choose list or
     * count. Latest inventory time comes first.
     */
    public QueryBuilder<LInventory> queryByCheckNoAndBook(String checkNo, String noBook) {
        QueryBuilder<LInventory> qb = dao.queryBuilder();
        qb.where(L_InventoryDao.Properties.Check_no.eq(checkNo),
                L_InventoryDao.Properties.No_book.eq(noBook));
        qb.orderDesc(L_InventoryDao.Properties.Inv_time);
        return qb;
    }

    /**
     * Status follows the same meaning as in countByCheckStatus; any other value returns every
     * entry of the check number.
     */
    public List<LInventory> queryByCheckNo(String checkNo, String status, Integer offset, Integer limit) {
        QueryBuilder<LInventory> qb = dao.queryBuilder();

        if ("1".equals(status)) {
            qb.where(L_InventoryDao.Properties.Check_no.eq(checkNo),
                    L_InventoryDao.Properties.Check_status.isNotNull(),
                    L_InventoryDao.Properties.Check_status.notEq(""));
        } else if ("2".equals(status)) {
            // The empty-or-null test is built as a single or-condition and passed beside the
            // check-number condition, so both must hold.
            List<WhereCondition> conditions = new ArrayList<>();
            conditions.add(qb.or(L_InventoryDao.Properties.Check_status.eq(""),
                    L_InventoryDao.Properties.Check_status.isNull()));
            qb.where(L_InventoryDao.Properties.Check_no.eq(checkNo),
                    conditions.toArray(new WhereCondition[]{}));
        } else {
            qb.where(L_InventoryDao.Properties.Check_no.eq(checkNo));
        }

        qb.orderDesc(L_InventoryDao.Properties.Inv_time);
        // count() runs a separate query only for this log line.
        AppLog.log("daoL_Inventory", "Query.count() = " + qb.count());

        // A null offset or a null limit leaves that bound unset.
        if (offset == null && limit == null) {
            return qb.list();
        } else if (offset == null) {
            return qb.limit(limit).list();
        } else if (limit == null) {
            return qb.offset(offset).list();
        } else {
            return qb.limit(offset).offset(limit).list();
        }
    }

    /**
     * Like deleteById, this blanks the time instead of deleting. Every entry sharing the given
     * time is affected at once.
     */
    public void deleteByInvTime(String time) {
        AppLog.log("daoL_Inventory", "time = " + time);
        QueryBuilder<LInventory> qb = newQuery();
        qb.where(L_InventoryDao.Properties.Inv_time.eq(time));
        List<LInventory> list = qb.list();
        AppLog.log("daoL_Inventory", "list.size() = " + list.size());
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setInvTime("");
        }
        dao.updateInTx(list);
    }

    /**
     * Newest check date first.
     */
    public List<LInventory> getByBookAndCheckNo(String noBook, String checkNo) {
        QueryBuilder<LInventory> qb = dao.queryBuilder();
        qb.where(L_InventoryDao.Properties.No_book.eq(noBook),
                L_InventoryDao.Properties.Check_no.eq(checkNo));
        qb.orderDesc(L_InventoryDao.Properties.Checkdate);
        return qb.list();
    }

    /**
     * Box ids are compared exactly, and stored box ids have lower-case "box" turned into "BOX" by
     * importInventory.
     */
    public List<LInventory> getByBoxAndCheckNo(String boxId, String checkNo) {
        QueryBuilder<LInventory> qb = dao.queryBuilder();
        qb.where(L_InventoryDao.Properties.Boxid.eq(boxId),
                L_InventoryDao.Properties.Check_no.eq(checkNo));
        return qb.list();
    }

    /**
     * Plain builder with no conditions or order; deleteById and deleteByInvTime add their own
     * conditions to it.
     */
    public QueryBuilder<LInventory> newQuery() {
        return dao.queryBuilder();
    }
}
