/*
 * Keeps the user's favourite map places in an encrypted local table and converts them to and from
 * JSON. The constructor decrypts the stored key and opens the DAO once, behind getInstance.
 * saveOrUpdate looks up a row by the JSON's uuid. It either refreshes that row's date and status
 * or falls through to save, which builds a new entity from the JSON fields. getFavorites returns
 * all rows by ascending Id, and toJson turns one row back into a JSON object with the key names
 * save reads.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.DaoMaster;
import app.model.EduMapFavorite;
import org.greenrobot.greendao.query.QueryBuilder;
import app.security.CipherHelper;
import app.security.Prefs;
import tw.com.gartavan.app.scss12.schapp.schema.EduMapFavoriteDao;

/**
 * 📍 提供地圖收藏地點的資料存取封裝（收藏/清單/JSON）。
 */
public class MapFavoriteStore {

    private static MapFavoriteStore instance;

    private final EduMapFavoriteDao dao;

    /**
     * 🔐 初始化查詢組裝器（依 Id 排序）。
     */
    private QueryBuilder<EduMapFavorite> buildFavoriteQuery() {
        QueryBuilder<EduMapFavorite> q = dao.queryBuilder();
        // Sorting on Id gives the list a stable order across calls.
        q.orderAsc(EduMapFavoriteDao.Properties.Id);
        return q;
    }

    /**
     * 🔧 建構 DAO（以 Context 解密資料庫）。
     */
    private MapFavoriteStore(Context applicationContext) {
        Prefs prefs = new Prefs(applicationContext);
        CipherHelper cipherHelper = new CipherHelper(applicationContext, prefs);
        String raw = prefs.getStoredKey();
        // The key must be decrypted before the encrypted database can be opened.
        String dbKey = cipherHelper.decrypt(raw);
        DatabaseOpenHelper helper = new SchoolDbHelper(applicationContext, "alleEn2.db", null);
        dao = new DaoMaster(helper.getEncryptedWritableDb(dbKey)).newSession().getEduMapFavoriteDao();
    }

    /**
     * 🔒 取得唯一實例。
     */
    public static MapFavoriteStore getInstance(Context context) {
        if (instance == null) {
            // The application context is used so the long-lived instance does not keep the
            // caller's context alive.
            instance = new MapFavoriteStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * ➕ 新增收藏（僅 insert）。
     */
    public void save(JSONObject favorite, String date,int status) {
        // optString returns "" for a missing key, so absent text fields are stored as empty
        // strings rather than null.
        String ccity_id = favorite.optString("ccity_id");
        String ccountry_id = favorite.optString("ccountry_id");
        String con_ip = favorite.optString("con_ip");
        String con_module = favorite.optString("con_module");
        String con_time = favorite.optString("con_time");
        String con_user = favorite.optString("con_user");
        String contact_tel = favorite.optString("contact_tel");
        String croad = favorite.optString("croad");

        // optDouble yields NaN when "latitude" is missing or not numeric, and the same holds for
        // "longitude" below.
        double latitude = favorite.optDouble("latitude");
        String libno = favorite.optString("libno");
        String libno_sub = favorite.optString("libno_sub");
        double longitude = favorite.optDouble("longitude");
        String name = favorite.optString("name");
        String rec_date = favorite.optString("rec_date");
        String rec_no = favorite.optString("rec_no");
        String sname = favorite.optString("sname");
        String uuid = favorite.optString("uuid");
        ArrayList<EduMapFavorite> favorites = new ArrayList<>();
        // The Id is left null. Status comes from the status parameter, not from the JSON "status" key.
        // No uuid check is made here, so calling save directly can store duplicates.
        favorites.add(new EduMapFavorite(null,date, ccity_id, ccountry_id, con_ip, con_module, con_time, con_user, contact_tel, croad,
         latitude,  libno, libno_sub,  longitude,  name,  rec_date,  rec_no,  sname,status,uuid));
        // insertInTx wraps this single insert in a database transaction.
        dao.insertInTx(favorites);
    };
    public void saveOrUpdate(JSONObject favorite, String date,int status) {
        try {
            QueryBuilder<EduMapFavorite> q = dao.queryBuilder();
            // A JSON without "uuid" searches for "". It then updates whichever row was saved with
            // an empty uuid, if one exists.
            q.where(EduMapFavoriteDao.Properties.Uuid.eq(favorite.optString("uuid")));
            if(q.list() != null && q.list().size() > 0)
            {
                // Only the first match is changed, and only its date and status. Name, coordinates
                // and the other JSON fields of the existing row keep their stored values.
                EduMapFavorite existing = q.list().get(0);
                existing.setDate(date);
                existing.setStatus(status);
                dao.update(existing);
            }else
            {
                save(favorite,date, status);
            }
        }catch (Exception e)
        {
            // Any failure in the lookup, update or insert is printed and swallowed, so the caller
            // gets no signal that nothing was stored.
            e.printStackTrace();
        }
    };
    /**
     * 📋 取得全部收藏。
     * @return 收藏列表
     */
    public List<EduMapFavorite> getFavorites() {
        QueryBuilder<EduMapFavorite> q = buildFavoriteQuery();
        return q.list();
    }

    /**
     * 🧾 將 EduMapFavorite 轉換為 JSON。
     * @param favorite 實體
     * @return JSON object
     */
    public JSONObject toJson(EduMapFavorite favorite) {
        // In org.json, putting a null value removes the key. Any getter that returns null
        // therefore leaves that key absent from the output instead of writing a JSON null.
        JSONObject json = new JSONObject();
        try {
            // "status" is written out here, but save reads status from its parameter. Passing this
            // JSON back to save drops that value unless it is also passed as status.
            json.put("date",favorite.getDate());
            json.put("ccity_id",favorite.getCcityId());
            json.put("ccountry_id",favorite.getCcountryId());
            json.put("con_ip",favorite.getConIp());
            json.put("con_module",favorite.getConModule());
            json.put("con_time",favorite.getConTime());
            json.put("con_user",favorite.getConUser());
            json.put("contact_tel",favorite.getContactTel());
            json.put("croad",favorite.getCroad());

            json.put("latitude",favorite.getLatitude());
            json.put("libno",favorite.getLibno());
            json.put("libno_sub",favorite.getLibnoSub());
            json.put("longitude",favorite.getLongitude());
            json.put("name",favorite.getName());
            json.put("rec_date",favorite.getRecDate());
            json.put("rec_no",favorite.getRecNo());
            json.put("sname",favorite.getSname());
            json.put("status",favorite.getStatus());
            json.put("uuid",favorite.getUuid());
        } catch (JSONException e) {
            // A failing put skips the remaining puts, so the returned object holds only the keys
            // written before the failure.
            e.printStackTrace();
        }
        return json;
    };
}
