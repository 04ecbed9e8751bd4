/*
 * Stores daily step records per student in the encrypted alleEn2.db: totals, run and walk figures,
 * and hourly JSON breakdowns. When the new database is empty, the singleton's constructor first
 * moves any rows over from the older alleEn.db. save always inserts a row. update changes a row
 * found by its id, such as one returned by findByStudentAndDate.
 */
package app.data;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import tw.com.gartavan.app.scss12.schapp.schema.WatchStepDao;

import app.model.DaoMaster;
import app.model.WatchStep;
import app.security.CipherHelper;
import app.security.Prefs;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.query.QueryBuilder;

public class StepCache {
    private static StepCache instance;

    private final WatchStepDao stepDao;

    private StepCache(Context context) {
        Prefs prefs = new Prefs(context);
        CipherHelper cipher = new CipherHelper(context, prefs);
        String key = cipher.decrypt(prefs.getKey());
        DatabaseOpenHelper helper = new SchoolDbHelper(context, "alleEn2.db", null);
        DaoMaster master = new DaoMaster(helper.getEncryptedWritableDb(key));
        WatchStepDao dao = master.newSession().getWatchStepDao();

        // Copy records over from alleEn.db while this database is still empty
        if(!(dao.queryBuilder().list().size() > 0)){
            // The older file is opened with the device serial as its key.
            SchoolDbHelper oldhelper = new SchoolDbHelper(context, "alleEn.db", null);
            DaoMaster oldmaster = new DaoMaster(oldhelper.getEncryptedWritableDb(Build.SERIAL));
            AbstractDao oldDao = oldmaster.newSession().getWatchStepDao();
            // All rows are read into memory before deleteAll clears the old table, and they are
            // then inserted one by one into the new database.
            List<WatchStep> value_old = oldDao.queryBuilder().list();
            oldDao.deleteAll();
            for(int n = 0; n < value_old.size(); n++){
                dao.insert(value_old.get(n));
            }
            // Only the old helper is closed; the new database stays open for the DAO kept in
            // stepDao.
            oldhelper.close();
        }
        stepDao = dao;
    }

    public static StepCache getInstance(Context context) {
        if (instance == null) {
            instance = new StepCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Always inserts a new row; nothing here checks for an existing row with the same idno and
     * day. The three JSONArray arguments are stored as their text and must not be null.
     */
    public void save(String idno, String day_text, int today_step, float calories, float distance
            , int runSteps, float runCalories, float runDistance, int runDurationTime,int walkSteps
            , float walkCalories,float walkDistance, int walkDurationTime
            , JSONArray stepOneHourInfo, JSONArray stepRunHourInfo, JSONArray stepWalkHourInfo
            , String hourDetails,String runHourDetails, String walkHourDetails
    ) {
        List<WatchStep> value = new ArrayList<>();
        value.add(new WatchStep(null,idno,day_text,today_step,calories,distance
                ,runSteps,runCalories,runDistance,runDurationTime,walkSteps
                , walkCalories, walkDistance, walkDurationTime
                , stepOneHourInfo.toString(), stepRunHourInfo.toString(), stepWalkHourInfo.toString()
                ,hourDetails,runHourDetails, walkHourDetails));
        stepDao.insertInTx(value);
    }

    public List<WatchStep> findByStudent(String idno) {
        QueryBuilder<WatchStep> queryBuilder = stepDao.queryBuilder();
        queryBuilder.where(WatchStepDao.Properties.Stdid.eq(idno));
        // Rows come back ordered by the Calendar column, ascending.
        queryBuilder.orderAsc(WatchStepDao.Properties.Calendar);
        return queryBuilder.list();
    }

    public WatchStep findByStudentAndDate(String idno, String day) {
        try {
            QueryBuilder<WatchStep> queryBuilder = stepDao.queryBuilder();
            queryBuilder.where(WatchStepDao.Properties.Stdid.eq(idno));
            // The two where calls are combined with AND, so both the student and the day must
            // match. The first match is returned; no match or any exception gives null.
            queryBuilder.where(WatchStepDao.Properties.Calendar.eq(day));
            if (queryBuilder.list() != null && queryBuilder.list().size() > 0)
                return queryBuilder.list().get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks up the row by primary key, and an unknown id changes nothing. Every stored figure is
     * replaced, while the student id and the day are kept.
     */
    public void update(Long id,int today_step, float calories, float distance
            , int runSteps, float runCalories, float runDistance, int runDurationTime,int walkSteps
            , float walkCalories,float walkDistance, int walkDurationTime
            , JSONArray stepOneHourInfo, JSONArray stepRunHourInfo, JSONArray stepWalkHourInfo
            , String hourDetails,String runHourDetails, String walkHourDetails){

        QueryBuilder<WatchStep> queryBuilder = stepDao.queryBuilder();
        queryBuilder.where(WatchStepDao.Properties.Id.eq(id));
        List<WatchStep> steps = queryBuilder.list();
        if (steps != null && steps.size() > 0) {
            WatchStep step_info = queryBuilder.list().get(0);
            step_info.setStep(today_step);
            step_info.setCalories(calories);
            step_info.setDistance(distance);

            step_info.setRunSteps(runSteps);
            step_info.setRunCalories(runCalories);
            step_info.setRunDistance(runDistance);
            step_info.setRunDurationTime(runDurationTime);
            step_info.setWalkSteps(walkSteps);

            step_info.setWalkCalories(walkCalories);
            step_info.setWalkDistance(walkDistance);
            step_info.setWalkDurationTime(walkDurationTime);

            step_info.setStepOneHourInfo(stepOneHourInfo.toString());
            step_info.setStepRunHourInfo(stepRunHourInfo.toString());
            step_info.setStepWalkHourInfo(stepWalkHourInfo.toString());

            // The last three arguments are stored in the HourDetails, RunHourDetails and WalkHourDetails
            // fields respectively, in the same order save() passes them to the constructor.
            step_info.setHourDetails(hourDetails);
            step_info.setRunHourDetails(runHourDetails);
            step_info.setWalkHourDetails(walkHourDetails);

            stepDao.update(step_info);
        }
    }
}
