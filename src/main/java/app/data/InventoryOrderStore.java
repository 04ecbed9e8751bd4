/*
 * Keeps inventory-order records in an encrypted local database and inserts or updates them from
 * server JSON. The constructor decrypts the stored database key, opens the encrypted database and
 * takes the order DAO from a new session. The lazily created singleton shares that one DAO with
 * every caller. save reads the JSON fields and uses findById to choose between updating the row
 * with that id and inserting a new one; loadAll returns every row, highest id first.
 */
package app.data;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

import app.model.DaoMaster;
import app.model.LInventoryOrder;
import app.security.CipherHelper;
import app.security.Prefs;
import org.greenrobot.greendao.query.QueryBuilder;
import tw.com.gartavan.app.scss12.schapp.schema.L_Inventory_OrderDao;

public class InventoryOrderStore {

    private static InventoryOrderStore instance;
    private final L_Inventory_OrderDao dao;

    /**
     * The key kept in Prefs is run through CipherHelper before use, and the decrypted result is
     * what opens the encrypted database file.
     */
    private InventoryOrderStore(Context ctx) {
        Prefs p = new Prefs(ctx);
        CipherHelper cipher = new CipherHelper(ctx, p);
        String key = cipher.decrypt(p.getDbKey());

        SchoolDbHelper dbHelper = new SchoolDbHelper(ctx, "alleEn2.db", null);
        DaoMaster master = new DaoMaster(dbHelper.getEncryptedWritableDb(key));

        dao = master.newSession().getLInventoryOrderDao();
    }

    /**
     * Created on the first call and reused after that. Only the application context is passed on,
     * so the static instance never holds a shorter-lived context such as an activity.
     */
    public static InventoryOrderStore getInstance(Context ctx) {
        if (instance == null) {
            instance = new InventoryOrderStore(ctx.getApplicationContext());
        }
        return instance;
    }

    private void insert(long id, String schoolYear, String semester, String startDate,
                        String endDate, String fdates, String fdatee, String checkNo,
                        String inspector, String checkUser, String acc, String accItem, String accept) {
        LInventoryOrder order = new LInventoryOrder(id, schoolYear, semester, startDate, endDate,
                fdates, fdatee, checkNo, inspector, checkUser, acc, accItem, accept);
        dao.insert(order);
    }

    private void deleteAll() {
        dao.deleteAll();
    }

    /**
     * Descending id order puts the highest id first, e.g. rows with ids 3, 7 and 5 come back as 7,
     * 5, 3.
     */
    private QueryBuilder<LInventoryOrder> newQuery() {
        QueryBuilder<LInventoryOrder> qb = dao.queryBuilder();
        qb.orderDesc(L_Inventory_OrderDao.Properties.Id);
        return qb;
    }

    /**
     * Returns the builder, not the rows, when at least one row has this id, and null otherwise.
     * Callers must check for null and call list() again to get the rows.
     */
    private QueryBuilder<LInventoryOrder> findById(long id) {
        QueryBuilder<LInventoryOrder> qb = dao.queryBuilder();
        qb.where(L_Inventory_OrderDao.Properties.Id.eq(id));
        qb.orderDesc(L_Inventory_OrderDao.Properties.Id);
        List<LInventoryOrder> list = qb.list();
        if (list.size() > 0) {
            return qb;
        }
        return null;
    }

    /**
     * Loads the row by primary key and overwrites every column with the given values. The row must
     * already exist; save only calls this after findById has found it.
     */
    private void update(long entityId, String seyear, String sesem, String das, String dae,
                        String fdates, String fdatee, String chkno, String name, String place,
                        String acc, String accItem, String accept) {
        LInventoryOrder order = dao.load(entityId);
        order.setSeyear(seyear);
        order.setSesem(sesem);
        order.setDates(das);
        order.setDatee(dae);
        order.setFdates(fdates);
        order.setFdatee(fdatee);
        order.setCheckno(chkno);
        order.setName(name);
        order.setPlace(place);
        order.setAcc(acc);
        order.setAccept(accept);
        order.setAccitem(accItem);
        dao.update(order);
    }

    public void save(JSONObject result) throws Exception {
        // isNull is true both for a missing key and for a JSON null, so either case aborts before
        // any database work.
        if (result.isNull("id")) {
            throw new Exception("沒有給予必要參數 id");
        }
        long id = result.optLong("id");
        // optString gives an empty string for an absent key, so a field left out of the JSON
        // overwrites the stored value with "" on update instead of keeping it.
        String seyear = result.optString("seyear");
        String sesem = result.optString("sesem");
        String das = result.optString("das");
        String dae = result.optString("dae");
        String fdates = result.optString("fdates");
        String fdatee = result.optString("fdatee");
        String chkno = result.optString("chkno");
        String name = result.optString("name");
        String place = result.optString("place");
        String acc = result.optString("acc");
        String accItem = result.optString("acc_item");
        String accept = result.optString("accept");

        // The JSON id is both the lookup key and, on insert, the id given to the new row, so
        // saving the same id twice updates the row instead of adding a second one.
        QueryBuilder<LInventoryOrder> qb = findById(id);
        if (qb != null && qb.list().size() > 0) {
            List<LInventoryOrder> list = qb.list();
            LInventoryOrder existing = list.get(0);
            update(existing.getId(), seyear, sesem, das, dae, fdates, fdatee, chkno, name, place, acc, accItem, accept);
        } else {
            insert(id, seyear, sesem, das, dae, fdates, fdatee, chkno, name, place, acc, accItem, accept);
        }
    }

    public void clear() {
        deleteAll();
    }

    public List<LInventoryOrder> loadAll() {
        return newQuery().list();
    }
}
