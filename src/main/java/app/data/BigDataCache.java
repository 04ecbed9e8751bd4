/*
 * Caches summary records in the encrypted SQLite database alleEn2.db through greenDAO, keyed by a
 * query id plus a date string. A lazily created singleton opens the database once, with a key
 * decrypted from Prefs, and every method then reads or writes through that one DAO. save upserts a
 * JSON array of records, and toJson and toJsonArray turn rows back into JSON. updateText,
 * updateFromJson and updateByDate change fields of stored rows, which they locate by record id or
 * by query id and date.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.schema.BigDataValueDao;

import app.model.DaoMaster;
import app.model.SemesterSummary;
import app.security.CipherHelper;
import app.security.Prefs;

import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.query.QueryBuilder;


public class BigDataCache {
    private final BigDataValueDao dao;

    private static BigDataCache instance;

    /**
     * True when at least one row already has this query id and date; save uses it to choose
     * between updating and inserting.
     */
    private boolean exists(int index, String d) {
        QueryBuilder<SemesterSummary> queryBuilder = queryBuilder();
        queryBuilder.where(BigDataValueDao.Properties.Query_id.eq(index), BigDataValueDao.Properties.Date.eq(d));
        return (queryBuilder.list().size()>0);
    }

    private BigDataCache(Context context) {
        Prefs prefs = new Prefs(context);
        CipherHelper cipher = new CipherHelper(context, prefs);
        // The database key is kept encrypted in Prefs and is decrypted before the encrypted
        // database is opened with it.
        String key = cipher.decrypt(prefs.getKey());
        DatabaseOpenHelper helper = new SchoolDbHelper(context, "alleEn2.db", null);
        DaoMaster master = new DaoMaster(helper.getEncryptedWritableDb(key));
        dao = master.newSession().getBigDataValueDao();
    }

    public static BigDataCache getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the long-lived
            // singleton does not hold on to an Activity.
            instance = new BigDataCache(context.getApplicationContext());
        }
        return instance;
    }

    private QueryBuilder<SemesterSummary> queryBuilder() {
        return dao.queryBuilder();
    }

    /**
     * A row that already exists for (query_id, date) is updated at once, while new rows are
     * collected and written in one transaction after the loop. Because exists only sees the
     * database, two new entries in the same array with the same query_id are both inserted. An
     * element that is not a JSON object is skipped after its stack trace is printed.
     */
    public void save(JSONArray array, String date) {
        List<SemesterSummary> summaries = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {

                JSONObject box = array.getJSONObject(i);
                // Missing keys fall back to the opt defaults: 0 for ints, an empty string for
                // strings and NaN for value.
                int symbol = box.optInt("symbol");
                String unit = box.optString("unit");
                // The JSON keys map onto the model fields of the same name, for example
                // difference_percentage goes to DifferencePercentage; toJson reverses the same mapping.
                String differencePercentage = box.optString("difference_percentage");
                int queryId = box.optInt("query_id");
                int difference = box.optInt("difference");
                String title = box.optString("title");
                double value = box.optDouble("value");
                String schtype = box.optString("schtype");

                if(exists(queryId, date)){
                    updateFromJson(box, date);
                }else {
                    // Para, Extra and ExpiredDate start empty and are filled later by
                    // updateText and updateByDate.
                    summaries.add(new SemesterSummary(null, symbol, unit, differencePercentage, queryId, difference, title
                            ,value, date, "", "", "", schtype));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        dao.insertInTx(summaries);
    }

    public List<SemesterSummary> findByDate(String d) {
        QueryBuilder<SemesterSummary> queryBuilder = queryBuilder();
        queryBuilder.where(BigDataValueDao.Properties.Date.eq(d));

        return queryBuilder.list();
    }

    public JSONObject findJsonByQuery(int index, String d) {
        QueryBuilder<SemesterSummary> queryBuilder = queryBuilder();
        queryBuilder.where(BigDataValueDao.Properties.Query_id.eq(index), BigDataValueDao.Properties.Date.eq(d));
        List<SemesterSummary> s = queryBuilder.list();
        // Only the first matching row is returned; with no match the caller gets an empty object
        // rather than null.
        if (s.size() > 0) return toJson(s.get(0));
        else
            return new JSONObject();
    }

    public JSONArray toJsonArray(List<SemesterSummary> records){
        JSONArray jsonArray = new JSONArray();
        for(int n = 0; n < records.size(); n++){
            jsonArray.put(toJson(records.get(n)));
        }
        return jsonArray;
    }

    /**
     * Date and ExpiredDate are not written out, so the JSON carries the record id and the data
     * fields only. If a JSONException occurs, the partly filled object is still returned.
     */
    public JSONObject toJson(SemesterSummary model) {
        JSONObject box = new JSONObject();
        try {
            box.put("id", model.getRecordId());
            box.put("symbol", model.getSymbol());
            box.put("unit", model.getUnit());
            box.put("difference_percentage", model.getDifferencePercentage());
            box.put("query_id", model.getQueryId());
            box.put("difference", model.getDifference());
            box.put("title", model.getTitle());
            box.put("value", model.getValue());
            box.put("para", model.getPara());
            box.put("extra", model.getExtra());
            box.put("schtype", model.getSchtype());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return box;
    }

    /**
     * Matches on the primary key, so at most one row changes; an unknown id changes nothing.
     */
    public void updateText(Long id, String yname, String colors) {
        QueryBuilder<SemesterSummary> queryBuilder = queryBuilder();
        queryBuilder.where(BigDataValueDao.Properties.Id.eq(id));
        List<SemesterSummary> s = queryBuilder.list();
        for (int n = 0; n < s.size(); n++) {
            SemesterSummary model = s.get(n);
            model.setPara(yname);
            model.setExtra(colors);
            dao.update(model);
        }
    }

    /**
     * Every row with this query id and date takes the JSON's values, and keys absent from box
     * overwrite the stored fields with 0, an empty string or NaN. Date, Para, Extra and
     * ExpiredDate keep their stored values.
     */
    public void updateFromJson(JSONObject box, String d) {
        int index = box.optInt("query_id");

        QueryBuilder<SemesterSummary> queryBuilder = queryBuilder();
        queryBuilder.where(BigDataValueDao.Properties.Query_id.eq(index), BigDataValueDao.Properties.Date.eq(d));
        List<SemesterSummary> s = queryBuilder.list();
        for (int n = 0; n < s.size(); n++) {
            SemesterSummary model = s.get(n);
            model.setSymbol(box.optInt("symbol"));
            model.setUnit(box.optString("unit"));
            model.setDifferencePercentage(box.optString("difference_percentage"));
            model.setQueryId(box.optInt("query_id"));
            model.setDifference(box.optInt("difference"));
            model.setTitle(box.optString("title"));
            model.setValue(box.optDouble("value"));
            model.setSchtype(box.optString("schtype"));
            dao.update(model);
        }
    }

    /**
     * Writes the date into ExpiredDate, not into the Date column used by the lookups.
     */
    public void updateByDate(Long id, String date) {
        QueryBuilder<SemesterSummary> queryBuilder = queryBuilder();
        queryBuilder.where(BigDataValueDao.Properties.Id.eq(id));
        List<SemesterSummary> s = queryBuilder.list();
        for (int n = 0; n < s.size(); n++) {
            SemesterSummary model = s.get(n);
            model.setExpiredDate(date);
            dao.update(model);
        }

    }
}
