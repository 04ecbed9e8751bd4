/*
 * Caches award records per school number in the encrypted alleEn2.db and merges server JSON arrays
 * into them. saveAwards checks each entry's id against the rows already stored for the same schno.
 * A match is updated in place through updateAward; all other entries are collected and inserted in
 * one batch. Every read starts from buildAwardQuery, so results come back ordered by Table_id and
 * then Con_time, both descending.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.security.CipherHelper;
import app.security.Prefs;
import app.model.CategorizedRecord;
import app.model.DaoMaster;
import org.greenrobot.greendao.query.QueryBuilder;
import app.util.DateTools;
import tw.com.gartavan.app.scss12.schapp.schema.AwrdDao;

public class AwardRepository {

    /**
     * Created lazily by getInstance and then shared; once it is set, later contexts are not used.
     */
    private static AwardRepository instance;
    private final AwrdDao awardDao;

    private AwardRepository(Context context) {
        Prefs prefs = new Prefs(context);
        String rawKey = new CipherHelper(context, prefs)
                .decrypt(prefs.getDbKey());
        org.greenrobot.greendao.database.DatabaseOpenHelper holder =
                new SchoolDbHelper(context, "alleEn2.db", null);
        this.awardDao = new DaoMaster(holder.getEncryptedWritableDb(rawKey)).newSession().getAwrdDao();
    }

    public static AwardRepository getInstance(Context context) {
        if (instance == null) {
            instance = new AwardRepository(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * An award is identified by its server id (Table_id) together with schno, so the same id under
     * another school counts as a new award.
     */
    private boolean existsAward(Integer tableId, String schno) {
        QueryBuilder<CategorizedRecord> qb = buildAwardQuery();
        qb.where(AwrdDao.Properties.Table_id.eq(tableId),
                AwrdDao.Properties.Schno.eq(schno));
        return qb.list().size() > 0;
    }

    /**
     * Each call starts a fresh builder with only the ordering set; callers add their own where
     * clauses.
     */
    private QueryBuilder<CategorizedRecord> buildAwardQuery() {
        QueryBuilder<CategorizedRecord> qb = awardDao.queryBuilder();
        qb.orderDesc(AwrdDao.Properties.Table_id,
                AwrdDao.Properties.Con_time);
        return qb;
    }

    /**
     * Only keys that are present and not JSON null overwrite fields. Every row that matches both
     * the id and schno receives the same changes.
     */
    private void updateAward(Integer tableId, JSONObject award, String schno) throws JSONException {
        QueryBuilder<CategorizedRecord> qb = buildAwardQuery();
        qb.where(AwrdDao.Properties.Table_id.eq(tableId),
                AwrdDao.Properties.Schno.eq(schno));

        List<CategorizedRecord> members = qb.list();
        for (CategorizedRecord info : members) {
            if (!award.isNull("seyear")) {
                info.setSeyear(award.getString("seyear"));
            }
            if (!award.isNull("sesem")) {
                info.setSesem(award.getString("sesem"));
            }
            if (!award.isNull("con_time")) {
                // Only the first 12 characters of con_time are kept, e.g. "20230102153045" becomes
                // "202301021530". A shorter string is kept whole.
                info.setConTime(award.getString("con_time").substring(0, Math.min(12, award.getString("con_time").length())));
            }
            if (!award.isNull("yclass")) {
                info.setYclass(award.getString("yclass"));
            }
            if (!award.isNull("setno")) {
                info.setSetno(award.getString("setno"));
            }
            if (!award.isNull("stdid")) {
                // stdid, teaid, lib and score use getInt, which accepts numbers and numeric
                // strings. Any other value throws JSONException, which ends the loop in
                // saveAwards.
                info.setStdid(award.getInt("stdid"));
            }
            if (!award.isNull("stdname")) {
                info.setStdname(award.getString("stdname"));
            }
            if (!award.isNull("teaid")) {
                info.setTeaid(award.getInt("teaid"));
            }
            if (!award.isNull("teaname")) {
                info.setTeaname(award.getString("teaname"));
            }
            if (!award.isNull("lib")) {
                info.setLib(award.getInt("lib"));
            }
            if (!award.isNull("libname")) {
                info.setLibname(award.getString("libname"));
            }
            if (!award.isNull("rsn")) {
                info.setRsn(award.getString("rsn"));
            }
            if (!award.isNull("rsnid")) {
                info.setRsnid(award.getString("rsnid"));
            }
            if (!award.isNull("memo")) {
                info.setMemo(award.getString("memo"));
            }
            if (!award.isNull("score")) {
                info.setScore(award.getInt("score"));
            }
            awardDao.update(info);
        }
    }

    /**
     * Existing awards are updated immediately, while new ones are collected and inserted together
     * after the loop. Any exception abandons the pending inserts but
     * keeps the updates already made.
     */
    public void saveAwards(JSONArray arr, String schno) {
        try {
            List<CategorizedRecord> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject award = arr.getJSONObject(i);

                // A missing or null id becomes 0, so such entries are matched against stored rows
                // with Table_id 0.
                Integer table_id = award.isNull("id") ? 0 : award.getInt("id");
                if (existsAward(table_id, schno)) {
                    updateAward(table_id, award, schno);
                } else {


                    String seyear = award.isNull("seyear") ? "" : award.getString("seyear");
                    String sesem = award.isNull("sesem") ? "" : award.getString("sesem");
                    // Applies the same 12-character cut as updateAward. Each missing or null field
                    // becomes "" for strings or 0 for numbers.
                    String con_time = award.isNull("con_time") ? "" : award.getString("con_time").substring(0, Math.min(12, award.getString("con_time").length()));
                    String yclass = award.isNull("yclass") ? "" : award.getString("yclass");
                    String setno = award.isNull("setno") ? "" : award.getString("setno");
                    Integer stdid = award.isNull("stdid") ? 0 : award.getInt("stdid");
                    String stdname = award.isNull("stdname") ? "" : award.getString("stdname");
                    Integer teaid = award.isNull("teaid") ? 0 : award.getInt("teaid");
                    String teaname = award.isNull("teaname") ? "" : award.getString("teaname");
                    Integer lib = award.isNull("lib") ? 0 : award.getInt("lib");
                    String libname = award.isNull("libname") ? "" : award.getString("libname");
                    String rsn = award.isNull("rsn") ? "" : award.getString("rsn");
                    String rsnid = award.isNull("rsnid") ? "" : award.getString("rsnid");
                    String memo = award.isNull("memo") ? "" : award.getString("memo");
                    Integer score = award.isNull("score") ? 0 : award.getInt("score");


                    CategorizedRecord info = new CategorizedRecord(null, table_id,
                            lib, libname, rsn, rsnid, memo, score, seyear, sesem, con_time, schno
                            , yclass, setno, stdid, stdname, teaid, teaname);
                    list.add(info);
                }
            }
            // The whole batch is written in one transaction. Two new entries with the same id in
            // one array are both inserted, because existsAward only sees rows that were already
            // stored before the loop began.
            awardDao.insertInTx(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<CategorizedRecord> getAwardsBySchno(String schno) {
        QueryBuilder<CategorizedRecord> qb = buildAwardQuery();
        qb.where(AwrdDao.Properties.Schno.eq(schno));
        return qb.list();
    }

    /**
     * Matches rows on schno, lib, rsn, teaid and score together. con_time must lie between time
     * and the value DateTools.addMinutes(time, 2) returns, both bounds included, and the
     * comparison uses the stored strings.
     */
    public List<CategorizedRecord> queryAwards(String schno, int libno, String rsn
            , int teaid, String time, int score) {
        String con_time = DateTools.addMinutes(time, 2);
        QueryBuilder<CategorizedRecord> qb = buildAwardQuery();
        qb.where(AwrdDao.Properties.Schno.eq(schno)
                , AwrdDao.Properties.Lib.eq(libno)
                , AwrdDao.Properties.Rsn.eq(rsn)
                , AwrdDao.Properties.Teaid.eq(teaid)
                , AwrdDao.Properties.Con_time.between(time, con_time)
                , AwrdDao.Properties.Score.eq(score)
        );
        return qb.list();
    }

    /**
     * Removes the row whose primary key is id, and only that row.
     */
    public void deleteAward(Long id) {
        awardDao.deleteByKey(id);
    }
}
