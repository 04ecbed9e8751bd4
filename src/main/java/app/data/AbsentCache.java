/*
 * Keeps a local, encrypted store of stdno/time pairs that callers add one at a time, count, clear,
 * or export as a JSON array. A single lazily built instance holds the AbsentDao. Building it reads
 * the stored key from Prefs, decrypts it with CipherHelper and opens alleEn2.db through
 * SchoolDbHelper, so Prefs must already hold a key the helper can decrypt.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;

import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.DaoMaster;
import app.model.RecordRef;
import tw.com.gartavan.app.scss12.schapp.schema.AbsentDao;
import app.security.CipherHelper;
import app.security.Prefs;

public class AbsentCache {
    private static AbsentCache instance = null;
    private final AbsentDao absentDao;

    private AbsentCache(Context appContext) {
        Prefs prefs = new Prefs(appContext);
        CipherHelper cipherHelper = new CipherHelper(appContext, prefs);

        String storedKey = prefs.getKey();

        String passwd = cipherHelper.decrypt(storedKey);

        DatabaseOpenHelper helper = new SchoolDbHelper(appContext, "alleEn2.db", null);
        DaoMaster master = new DaoMaster(helper.getEncryptedWritableDb(passwd));

        absentDao = master.newSession().getAbsentDao();
    }

    private void deleteAll() {
        absentDao.deleteAll();
    }

    public static AbsentCache getInstance(Context appContext) {
        if (instance == null) {
            // Built from the application context, so the first caller's own context is not held;
            // later calls ignore their argument and reuse this instance.
            instance = new AbsentCache(appContext.getApplicationContext());
        }
        return instance;
    }

    /**
     * Every call inserts a new row, so repeating the same stdNo and time stores a duplicate. stdNo
     * goes in as the stdno and time as the time, matching the keys read back in toJsonArray.
     */
    public void addRecord(String stdNo, String time) {
        ArrayList<RecordRef> records = new ArrayList<>();

        RecordRef record = new RecordRef(null, stdNo, time);
        records.add(record);

        // The one-element list goes through insertInTx, so the row is written inside a
        // transaction.
        absentDao.insertInTx(records);
    }

    public void clearRecords() {
        deleteAll();
    }

    public int count() {
        // Loads every row just to take the size of the list.
        return absentDao.queryBuilder().list().size();
    }

    public JSONArray toJsonArray() {
        JSONArray ja = new JSONArray();
        for (RecordRef ref : absentDao.queryBuilder().list()) {
            JSONObject jo = new JSONObject();

            try {
                jo.put("stdno", ref.getStdno());
                jo.put("time", ref.getTime());
            } catch (JSONException jex) {
                // A failed put is only logged; the object, possibly missing a key, is still
                // appended below.
                jex.printStackTrace();
            }

            ja.put(jo);
        }

        return ja;
    }
}
