/*
 * Stores one label and one note per student id in the encrypted alleEn2.db, inserting a row the
 * first time an id is seen and updating that row afterwards.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tw.com.gartavan.app.scss12.schapp.schema.Classmgt_favoriteDao;

import app.model.DaoMaster;
import app.model.FavoriteItem;
import app.security.CipherHelper;
import app.security.Prefs;

import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.query.QueryBuilder;

public class FavoriteCache {
    private final Classmgt_favoriteDao dao;

    private static FavoriteCache instance;
    private FavoriteCache(Context context) {
        Prefs prefs = new Prefs(context);
        CipherHelper cipher = new CipherHelper(context, prefs);
        String key = cipher.decrypt(prefs.getKey());
        DatabaseOpenHelper helper = new SchoolDbHelper(context, "alleEn2.db", null);
        DaoMaster master = new DaoMaster(helper.getEncryptedWritableDb(key));
        dao = master.newSession().getClassmgtFavoriteDao();
    }

    public static FavoriteCache getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Only the first stored row for cstd_id is updated. An empty initLabel or content keeps the
     * stored value: stored ("x", "y") with ("", "z") becomes ("x", "z"). Both arguments must be
     * non-null, because equals is called on them.
     */
    public void saveOrUpdate(String cstd_id, String initLabel, String content) {
        QueryBuilder<FavoriteItem> queryBuilder = dao.queryBuilder();
        queryBuilder.where(Classmgt_favoriteDao.Properties.Idno.eq(cstd_id));
        List<FavoriteItem> value = new ArrayList<>();
        value.add(new FavoriteItem(null,cstd_id,initLabel,content));
        if(queryBuilder.list().size() == 0) {
            dao.insertInTx(value);
        }else{
            Long fid = queryBuilder.list().get(0).getId();
            String label = queryBuilder.list().get(0).getFavoriteFirst();
            String memo = queryBuilder.list().get(0).getFavoriteSecend();

            String user_label = (initLabel.equals(""))?label:initLabel;
            String user_note = (content.equals(""))?memo:content;

            FavoriteItem ss = new FavoriteItem(fid,cstd_id,user_label,user_note);
            // The new object carries the existing id, so update overwrites that row rather than
            // adding one.
            dao.update(ss);
        }
    }
}
