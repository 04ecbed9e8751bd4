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

    /**
     * Opens the key-encrypted alleEn2.db, which BigDataCache, CertCache and FavoriteCache open as
     * well.
     */
    private StepCache(Context context) {
        Prefs prefs = new Prefs(context);
        CipherHelper cipher = new CipherHelper(context, prefs);
        String key = cipher.decrypt(prefs.getKey());
        DatabaseOpenHelper helper = new SchoolDbHelper(context, "alleEn2.db", null);
        DaoMaster master = new DaoMaster(helper.getEncryptedWritableDb(key));
        WatchStepDao dao = master.newSession().getWatchStepDao();

        // Copy records over from alleEn.db while this database is still empty
        if(!(dao.queryBuilder().list().size() > 0)){
            SchoolDbHelper oldhelper = new SchoolDbHelper(context, "alleEn.db", null);
            // The old database is opened with the device serial as its key, not with the stored
            // key.
            DaoMaster oldmaster = new DaoMaster(oldhelper.getEncryptedWritableDb(Build.SERIAL));
            AbstractDao oldDao = oldmaster.newSession().getWatchStepDao();
            List<WatchStep> value_old = oldDao.queryBuilder().list();
            // The old rows are read before this call, so they are still in memory when they are
            // inserted into the new table.
            oldDao.deleteAll();
            for(int n = 0; n < value_old.size(); n++){
                dao.insert(value_old.get(n));
            }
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
     * Always inserts a new row; it does not check for an existing student and day, so callers use
     * findByStudentAndDate and update to avoid duplicates.
     */
    public void save(String idno, String day_text, int today_step, float distance, float calories
            , int active_seconds, float avg_speed, float avg_pace, int avg_heart,int sleep
            , float avg_ppg,float peak_ppg, int avg_hrv
            , JSONArray hours_json, JSONArray mins_json, JSONArray hrvs_json
            , String reg_name,String reg_mac, String serial
    ) {
        List<WatchStep> value = new ArrayList<>();
        value.add(new WatchStep(null,idno,day_text,today_step,distance,calories
                ,active_seconds,avg_speed,avg_pace,avg_heart,sleep
                , avg_ppg, peak_ppg, avg_hrv
                , hours_json.toString(), mins_json.toString(), hrvs_json.toString()
                ,reg_name,reg_mac, serial));
        stepDao.insertInTx(value);
    }

    public List<WatchStep> findByStudent(String idno) {
        QueryBuilder<WatchStep> queryBuilder = stepDao.queryBuilder();
        queryBuilder.where(WatchStepDao.Properties.Stdid.eq(idno));
        // Rows come back ordered by the Calendar property.
        queryBuilder.orderAsc(WatchStepDao.Properties.Calendar);
        return queryBuilder.list();
    }

    public WatchStep findByStudentAndDate(String idno, String day) {
        try {
            QueryBuilder<WatchStep> queryBuilder = stepDao.queryBuilder();
            queryBuilder.where(WatchStepDao.Properties.Stdid.eq(idno));
            queryBuilder.where(WatchStepDao.Properties.Calendar.eq(day));
            // Runs the query up to three times; when several rows match student and day, the first
            // one is returned.
            if (queryBuilder.list() != null && queryBuilder.list().size() > 0)
                return queryBuilder.list().get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rewrites every measurement field of the row with this id. Its student and day are left
     * unchanged, and nothing happens if no row has the id.
     */
    public void update(Long id,int today_step, float distance, float calories
            , int active_seconds, float avg_speed, float avg_pace, int avg_heart,int sleep
            , float avg_ppg,float peak_ppg, int avg_hrv
            , JSONArray hours_json, JSONArray mins_json, JSONArray hrvs_json
            , String reg_name,String reg_mac, String serial){

        QueryBuilder<WatchStep> queryBuilder = stepDao.queryBuilder();
        queryBuilder.where(WatchStepDao.Properties.Id.eq(id));
        List<WatchStep> steps = queryBuilder.list();
        if (steps != null && steps.size() > 0) {
            WatchStep step_info = queryBuilder.list().get(0);
            step_info.setStep(today_step);
            step_info.setCalories(distance);
            step_info.setDistance(calories);

            step_info.setRunSteps(active_seconds);
            step_info.setRunCalories(avg_speed);
            step_info.setRunDistance(avg_pace);
            step_info.setRunDurationTime(avg_heart);
            step_info.setWalkSteps(sleep);

            step_info.setWalkCalories(avg_ppg);
            step_info.setWalkDistance(peak_ppg);
            step_info.setWalkDurationTime(avg_hrv);

            step_info.setStepOneHourInfo(hours_json.toString());
            step_info.setStepRunHourInfo(mins_json.toString());
            step_info.setStepWalkHourInfo(hrvs_json.toString());

            // The last three arguments are stored in the HourDetails, RunHourDetails and WalkHourDetails
            // fields respectively, in the same order save() passes them to the constructor.
            step_info.setHourDetails(reg_name);
            step_info.setRunHourDetails(reg_mac);
            step_info.setWalkHourDetails(serial);

            stepDao.update(step_info);
        }
    }
}
