/*
 * Stores role entries received as a JSON array, one SchoolInfo row per element, in the encrypted
 * alleEn2.db. It reads them back by ca_index, by idno or all at once. saveRoles empties the table
 * first, so after a successful save the rows are exactly that array. The single instance is
 * created lazily by either getInstance overload, which opens the database with the key from Prefs
 * decrypted by CipherHelper.
 */
package app.data;

import android.content.Context;

import java.util.List;

import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.SchoolApp;
import app.model.DaoMaster;
import app.model.SchoolInfo;
import tw.com.gartavan.app.scss12.schapp.schema.UserRoleDataDao;
import app.security.CipherHelper;
import app.security.Prefs;

public class UserRoleCache {
    private static UserRoleCache instance = null;

    private final tw.com.gartavan.app.scss12.schapp.schema.UserRoleDataDao userRoleDataDao;

    private UserRoleCache(Context appContext) {
        Prefs prefs = new Prefs(appContext);
        CipherHelper cipherHelper = new CipherHelper(appContext, prefs);

        String storedKey = prefs.getKey();

        String passwd = cipherHelper.decrypt(storedKey);

        DatabaseOpenHelper helper = new SchoolDbHelper(appContext, "alleEn2.db", null);
        DaoMaster master = new DaoMaster(helper.getEncryptedWritableDb(passwd));

        userRoleDataDao = master.newSession().getUserRoleDataDao();
    }

    /**
     * Uses the context held by SchoolApp, so that must be set up first. Both overloads share one
     * instance: whichever runs first opens the database, and later contexts are ignored.
     */
    public static UserRoleCache getInstance() {
        if (instance == null) {
            instance = new UserRoleCache(SchoolApp.getInstance().getAppContext().getApplicationContext());
        }
        return instance;
    }

    public static UserRoleCache getInstance(Context appContext) {
        if (instance == null) {
            instance = new UserRoleCache(appContext.getApplicationContext());
        }
        return instance;
    }

    public void saveRoles(JSONArray roleArray, String seq_no, String idno) throws JSONException {

        // Rows are cleared before the loop and not in a transaction, so a JSONException on a later
        // element leaves the table holding only the elements before it.
        userRoleDataDao.deleteAll();

        for (int x = 0; x < roleArray.length(); x++) {
            JSONObject item = roleArray.getJSONObject(x);

            String ca_index = (item.isNull("ca_index")) ? "" : item.getString("ca_index");
            String posname = (item.isNull("posname")) ? "" : item.getString("posname");
            String posid = (item.isNull("posid")) ? "" : item.getString("posid");
            String schname = (item.isNull("schname")) ? "" : item.getString("schname");
            String schno = (item.isNull("schno")) ? "" : item.getString("schno");
            String seyear = (item.isNull("seyear")) ? "" : item.getString("seyear");
            String sesem = (item.isNull("sesem")) ? "" : item.getString("sesem");
            String schooltype = (item.isNull("schooltype")) ? "" : item.getString("schooltype");
            String stdclsno = (item.isNull("stdclsno")) ? "" : item.getString("stdclsno");
            String role = (item.isNull("role")) ? "" : item.getString("role");
            String stdid = (item.isNull("stdid")) ? "" : item.getString("stdid");
            String stdname = (item.isNull("stdname")) ? "" : item.getString("stdname");
            // These two use has, not isNull, so a key present with a JSON null is not mapped to ""
            // like the fields above.
            String access_token = item.has("access_token") ? item.getString("access_token") : "";
            String preauth_token = item.has("preauth_token") ? item.getString("preauth_token") : "";
            // optString gives "" when the key is absent.
            String pic = item.optString("pic");
            String cls_name = item.optString("stdclsname");
            String seatno = item.optString("stdseatno");
            String relation = item.optString("relation");
            String domain = item.optString("domain");
            String domain_prefix = item.optString("domain_prefix");
            String school_id = item.optString("id");

            // 1 for father, 2 for mother, 3 for anyone else
            String relation_id = (relation.equals("爸爸")) ? "1" : (relation.equals("媽媽")) ? "2" : "3";

            String pro_classid = item.optString("pro_classid");
            String pro_classname = item.optString("pro_classname");

            // idno and seq_no come from the arguments and are written on every row of this save.
            SchoolInfo info = new SchoolInfo(null, idno, ca_index, posname, posid, seq_no, schname,
                    schno, seyear, sesem, schooltype, stdclsno, role, stdid,
                    stdname, access_token, preauth_token, pic, cls_name,
                    seatno, relation_id, relation, domain, domain_prefix, pro_classid, pro_classname, school_id);

            userRoleDataDao.insert(info);
        }
    }

    public List<SchoolInfo> findByCaIndex(String caIndex) {
        QueryBuilder<SchoolInfo> q = userRoleDataDao.queryBuilder();
        q.where(UserRoleDataDao.Properties.Ca_index.eq(caIndex));
        // Returns every row whose ca_index equals the argument exactly, or an empty list when none
        // match.
        return q.list();
    }

    public List<SchoolInfo> findAll() {
        return userRoleDataDao.queryBuilder().list();
    }

    public List<SchoolInfo> findByIdnoOrdered(String idno) {
        QueryBuilder<SchoolInfo> q = userRoleDataDao.queryBuilder();
        q.where(UserRoleDataDao.Properties.Idno.eq(idno));
        // Raw SQL ordering on the ca_index column, ascending by SQLite's default.
        q.orderRaw("ca_index");
        return q.list();
    }
}
