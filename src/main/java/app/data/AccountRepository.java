/*
 * Keeps the signed-in account as a single row in the encrypted greenDAO database and answers role
 * questions from it. The one shared instance opens alleEn2.db with a key that CipherHelper
 * decrypts from Prefs, and every read or write goes through the AccountDataDao built there.
 * saveAccountFromJson empties the table and inserts a fresh row from a login JSON object. The
 * update methods then change fields of the first stored row in place. The role checks read that
 * same first row, so saveAccountFromJson must have run before they are called.
 */
package app.data;

import android.content.Context;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.core.AppLog;
import app.core.SchoolApp;
import app.security.CipherHelper;
import app.security.Prefs;
import app.model.AccountData;
import app.model.BaseClassInfo;
import app.model.DaoMaster;
import org.greenrobot.greendao.query.QueryBuilder;
import tw.com.gartavan.app.scss12.schapp.schema.AccountDataDao;

public class AccountRepository {

    /**
     * Created lazily by either getInstance overload and then shared; once it is set, later calls
     * return it and their context is never used.
     */
    private static AccountRepository instance;
    private final AccountDataDao accountDao;

    /**
     * The database key is kept encrypted in Prefs and is decrypted before greenDAO opens
     * alleEn2.db with it. AwardRepository, WatchRateRepository and WatchSleepRepository open the
     * same file with the same key.
     */
    private AccountRepository(Context context) {
        Prefs prefs = new Prefs(context);
        String rawKey = new CipherHelper(context, prefs)
                .decrypt(prefs.getDbKey());
        org.greenrobot.greendao.database.DatabaseOpenHelper holder =
                new SchoolDbHelper(context, "alleEn2.db", null);
        accountDao = new DaoMaster(holder.getEncryptedWritableDb(rawKey)).newSession().getAccountDataDao();
    }

    /**
     * Takes the context from SchoolApp, so callers without a Context at hand can still reach the
     * singleton.
     */
    public static AccountRepository getInstance() {
        if (instance == null) {
            instance = new AccountRepository(
                    SchoolApp.getInstance().getAppContext().getApplicationContext());
        }
        return instance;
    }

    /**
     * Stores the application context rather than the caller's context. Only the context passed on
     * the very first call is used.
     */
    public static AccountRepository getInstance(Context context) {
        if (instance == null) {
            instance = new AccountRepository(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Each call returns a new, unfiltered builder over all account rows, so callers that need no
     * filter can call list() on it directly.
     */
    private QueryBuilder<AccountData> accountQuery() {
        return accountDao.queryBuilder();
    }

    /**
     * The call to deleteAccounts() runs before any field is read, so it always happens first, even if
     * a getString call below later throws.
     */
    public void saveAccountFromJson(JSONObject para) throws JSONException {
        // Clearing the table first keeps it at one row, which getAccount relies on when it takes
        // list().get(0).
        deleteAccounts();
        AppLog.log("daoAccount", "para keys = " + para.names());
        String countryId = "";
        String cityId = "";
        String country = "";
        String city = "";
        String schno = "";
        String schname = "";
        String role = "";
        String userId = "";
        String posid = "";
        String posName = "";
        String name = "";
        String identity = "";
        String identityMd5 = "";
        String ca_index = "";
        String access_token = "";
        String preauth_token = "";
        String seyear = "";
        String sesem = "";

        String password_md5 = "";
        String pic = "";
        String ip = "";
        String school_type = "";
        String school_mod = "";

        // stdId starts at "0" rather than "", so a login without an stdid key still stores "0".
        String stdId = "0", clsno = "";

        String samaccountname = "";
        String libno = "";
        String relation = "";

        String pro_classid = "";
        String pro_classname = "";
        String schoolyeartype = "";
        String schoolyearno = "";
        String schoolyearname = "";
        String schoolyearaccess = "";
        // Starts true and is cleared below whenever any entry in schoolyeartype is not "32".
        boolean purePreschool = true;
        String mobile = "";

        if (para.has("country_id")) {
            countryId = para.getString("country_id");
        }
        if (para.has("city_id")) {
            cityId = para.getString("city_id");
        }
        if (para.has("country")) {
            country = para.getString("country");
        }
        if (para.has("city")) {
            city = para.getString("city");
        }
        if (para.has("schno")) {
            schno = para.getString("schno");

        }
        if (para.has("schname")) {
            schname = para.getString("schname");
        }
        if (para.has("role")) {
            role = para.getString("role");
        }
        if (para.has("userid")) {
            userId = para.getString("userid");
        }
        if (para.has("posid")) {
            posid = para.getString("posid");
        }
        if (para.has("posname")) {
            posName = para.getString("posname");
        }
        if (para.has("name")) {
            name = para.getString("name");
        }
        if (para.has("identity")) {
            identity = para.getString("identity");
        }
        if (para.has("identity_md5")) {
            identityMd5 = para.getString("identity_md5");
        }
        if (para.has("ca_index")) {
            ca_index = para.getString("ca_index");
        }
        if (para.has("access_token")) {
            access_token = para.getString("access_token");
        }
        if (para.has("preauth_token")) {
            preauth_token = para.getString("preauth_token");
        }
        if (para.has("seyear")) {
            seyear = para.getString("seyear");
        }
        if (para.has("sesem")) {
            sesem = para.getString("sesem");
        }
        if (para.has("password_md5")) {
            password_md5 = para.getString("password_md5");
        }
        if (para.has("pic")) {
            pic = para.getString("pic");
        }
        if (para.has("ip")) {
            ip = para.getString("ip");
        }
        if (para.has("school_type")) {
            school_type = para.getString("school_type");
        }
        if (para.has("school_mod")) {
            school_mod = para.getString("school_mod");
        }

        if (para.has("classno")) {
            clsno = para.getString("classno");
        }
        if (para.has("stdid")) {
            stdId = para.getString("stdid");
        }
        if (para.has("samaccountname")) {
            // optString is used here, so this read never throws even if the value is not a string.
            samaccountname = para.optString("samaccountname");
        }

        // A present but empty stdid is also stored as "0", so "0" is the one empty marker that
        // updateAccountFromJson checks for.
        if (stdId.equals("")) {
            stdId = "0";
        }

        // These reads need no has() check, because org.json optString returns "" for a missing
        // key.
        relation = para.optString("relation");
        libno = para.optString("libno");

        pro_classid = para.optString("pro_classid");//班代號
        pro_classname = para.optString("pro_classname");//班名稱
        schoolyeartype = para.optString("schoolyeartype");
        // 只有每個學年類型都是 32 時才為 true
        String[] yearArr = schoolyeartype.split(",");
        // Worked cases: "32,32" gives two "32" entries and stays true; "32,31" gives false. A
        // missing key gives "", which splits to one empty entry and so is false. "," splits to an
        // empty array and takes the else branch, which also gives false.
        if (yearArr.length >= 1) {
            for (int i = 0; i < yearArr.length; i++) {
                if (!yearArr[i].equals("32")) {
                    purePreschool = false;
                }
            }
        } else {
            purePreschool = false;
        }
        schoolyearno = para.optString("schoolyearno");//學年代號
        schoolyearname = para.optString("schoolyearname");//學年名稱
        schoolyearaccess = para.optString("schoolyearaccess");
        mobile = para.optString("mobile");//手機號碼

        // The new row gets a null id and a user-device id of 0. The id is changed later only
        // through updateUserDeviceId.
        AccountData addData = new AccountData(null, countryId, cityId, country, city, schno,
                schname, role, userId, posid, posName, name, identity, identityMd5, ca_index,
                access_token, preauth_token, seyear, sesem, password_md5, pic, ip, school_type,
                school_mod, 0, clsno, stdId, samaccountname, libno, relation, pro_classid
                , pro_classname, schoolyeartype, schoolyearname, schoolyearno, schoolyearaccess, purePreschool, mobile);

        AppLog.log("daoAccount", "addData = " + addData);
        accountDao.insert(addData);
    }

    /**
     * Removes every account row; saveAccountFromJson calls it before inserting, so the table never
     * holds more than the new row.
     */
    public void deleteAccounts() {
        accountDao.deleteAll();
    }

    /**
     * Returns the first stored account row, or null when none exists. The methods below that call
     * getAccount() without a null check expect an account to be stored.
     */
    public AccountData getAccount() {
        QueryBuilder<AccountData> builder = accountQuery();
        // list() runs the query; an empty table gives size 0, and the method then returns null.
        if (builder != null && builder.list() != null && builder.list().size() > 0) {
            return builder.list().get(0);
        }
        return null;
    }

    /**
     * True when an account row is stored.
     */
    public boolean hasRecord() {
        return getAccount() != null;
    }

    /**
     * Looks the class up in CourseCache by the account's pro_classid first. Only if that returns
     * null does it try a second lookup by the account's userid.
     */
    public BaseClassInfo getClassInfo(Context context) {
        BaseClassInfo listEn = CourseCache.getInstance(context)
                .findByName(getInstance(context).getAccount().getProClassid()
                );
        if (listEn == null) {
            // The stored userid must be a decimal integer string such as "1234", which becomes
            // 1234; any other text makes Integer.parseInt throw NumberFormatException.
            int userId = Integer.parseInt(getInstance(context).getAccount().getUserid());
            listEn = CourseCache.getInstance(context).findById(userId);
        }
        return listEn;
    }

    /**
     * Maps the stored role to a colour int. No stored account counts as "tourist". For example
     * "par" gives the parsed #185074, and any role not listed keeps the default #474b90.
     */
    public int getRoleColor() {

        AccountData accountData = AccountRepository.this.getAccount();
        String role;
        if (accountData == null) {
            role = "tourist";
        } else {
            role = accountData.getRole();
        }
        int color = Color.parseColor("#474b90");
        switch (role) {
            case "sol":
            case "sch":
                color = Color.parseColor("#007ba0");
                break;
            case "crd":
            case "tourist":
                color = Color.parseColor("#442e81");
                break;
            case "par":
                color = Color.parseColor("#185074");
                break;
            case "std":
                color = Color.parseColor("#295b61");
                break;
        }
        return color;
    }

    /**
     * True only for role "sch" when posname contains either of the two listed substrings.
     */
    public boolean isPrincipalOrDirector() {
        AccountData stuData = getAccount();
        return stuData.getRole().equals("sch") && (stuData.getPosname().contains("校長") || stuData.getPosname().contains("主任"));

    }

    /**
     * True for role "sch" when posname contains any of the first three substrings, or both "資訊"
     * and "組長", or either "網管" or "資訊教師".
     */
    public boolean isHeadOrItStaff() {
        AccountData stuData = getAccount();
        return stuData.getRole().equals("sch") && (stuData.getPosname().contains("校長") || stuData.getPosname().contains("園長") || (stuData.getPosname().contains("主任") || ((stuData.getPosname().contains("資訊") && (stuData.getPosname().contains("組長"))) || (stuData.getPosname().contains("網管")) || (stuData.getPosname().contains("資訊教師")))));
    }

    /**
     * True for role "sch" when posname contains any one of the eight listed substrings.
     */
    public boolean isHeadOrSpecialist() {
        AccountData stuData = getAccount();
        return stuData.getRole().equals("sch") && (stuData.getPosname().contains("校長") || stuData.getPosname().contains("主任") || stuData.getPosname().contains("組長") || (stuData.getPosname().contains("網管")) || (stuData.getPosname().contains("校護")) || (stuData.getPosname().contains("護理")) || (stuData.getPosname().contains("營養師")) || (stuData.getPosname().contains("資訊教師")));
    }

    /**
     * True for role "sch" when posname contains any one of the three listed substrings.
     */
    public boolean isKindergartenHead() {
        AccountData stuData = getAccount();
        return stuData.getRole().equals("sch") && ((stuData.getPosname().contains("園長")) || (stuData.getPosname().contains("幼兒園主任")) || (stuData.getPosname().contains("幼稚園主任")));
    }

    /**
     * True for role "sch" when posname contains any one of the five listed substrings.
     * isLoggedInSchool uses this as its first gate.
     */
    public boolean isClassTeacher() {
        AccountData stuData = getAccount();
        return stuData.getRole().equals("sch") && ((stuData.getPosname().contains("導師")) || (stuData.getPosname().contains("級任")) || (stuData.getPosname().contains("幼兒園教師")) || (stuData.getPosname().contains("教保服務人員")) || (stuData.getPosname().contains("特教教師")));
    }

    /**
     * Only accounts that pass isClassTeacher() are checked, and the result is true only when
     * getClassInfo finds a matching class.
     */
    public boolean isLoggedInSchool(Context context) {
        boolean isClassTeacher = getInstance(context).isClassTeacher();
        if (isClassTeacher) {
            return getInstance(context).getClassInfo(context) != null;
        } else {
            return false;
        }
    }

    /**
     * The first row is fetched again by its account id before the user-device id is set, so the id
     * is written onto that freshly read object. If no row is stored, nothing happens.
     */
    public void updateUserDeviceId(int userDeviceId) {
        QueryBuilder<AccountData> builder = accountQuery();
        if (builder != null && builder.list() != null && builder.list().size() > 0) {
            AccountData data = builder.list().get(0);
            AccountData updateData = accountDao.load(data.getAccountId());
            updateData.setUserDeviceId(userDeviceId);
            accountDao.update(updateData);


        }

    }

    /**
     * Applies only the keys present in the JSON to the first stored row, then writes it back;
     * nothing happens if no row is stored. Several keys differ from the ones saveAccountFromJson
     * reads: user_name sets name, opid sets identityMd5, teaid sets userid, and stdid sets
     * ParStdid.
     */
    public void updateAccountFromJson(JSONObject jason) {
        AccountData info = getAccount();
        if (info == null) {
            return;
        }
        try {
            if (jason.has("country")) {
                info.setCountryName(jason.getString("country"));
            }
            if (jason.has("role")) {
                info.setRole(jason.getString("role"));
            }
            if (jason.has("city")) {
                info.setCityName(jason.getString("city"));
            }
            if (jason.has("user_name")) {
                info.setName(jason.getString("user_name"));
            }
            if (jason.has("opid")) {
                info.setIdentityMd5(jason.getString("opid"));
            }
            if (jason.has("schname")) {
                info.setSchname(jason.getString("schname"));
            }
            if (jason.has("password_md5")) {
                info.setPasswordMd5(jason.getString("password_md5"));
            }
            if (jason.has("posid")) {
                info.setPosid(jason.getString("posid"));
            }
            // city_name is applied after city, so city_name wins when both are present;
            // country_name wins over country in the same way.
            if (jason.has("city_name")) {
                info.setCityName(jason.getString("city_name"));
            }
            if (jason.has("posname")) {
                info.setPosname(jason.getString("posname"));
            }
            if (jason.has("identity")) {
                info.setIdentity(jason.getString("identity"));
            }
            if (jason.has("country_name")) {
                info.setCountryName(jason.getString("country_name"));
            }
            if (jason.has("teaid")) {
                info.setUserid(jason.getString("teaid"));
            }
            if (jason.has("schno")) {
                info.setSchno(jason.getString("schno"));
            }
            if (jason.has("city_id")) {
                info.setCity(jason.getString("city_id"));
            }
            if (jason.has("classno")) {
                info.setClsno(jason.getString("classno"));
            }
            if (jason.has("stdid")) {
                info.setParStdid(jason.getString("stdid"));
            }
            if (jason.has("samaccountname")) {
                info.setSamaccountname(jason.getString("samaccountname"));
            }
            if (jason.has("pro_classid")) {
                info.setProClassid(jason.getString("pro_classid"));
            }
            if (jason.has("pro_classname")) {
                info.setProClassname(jason.getString("pro_classname"));
            }
            if (jason.has("mobile")) {
                info.setMobile(jason.getString("mobile"));//手機號碼
            }

            // The empty default array means an absent stds key skips the fallback below.
            JSONArray jsonArray = new JSONArray();
            if (jason.has("stds")) {
                // optJSONArray returns null when stds is not an array, and the null check below
                // handles that.
                jsonArray = jason.optJSONArray("stds");
            }

            // Only the first stds entry is read. It fills classno only when the stored one is
            // blank, and stdid only when the stored one is blank or "0". For example, a stored
            // stdid of "0" with stds[0].stdid "55" becomes "55".
            if (jsonArray != null && jsonArray.length() > 0) {
                JSONObject object = jsonArray.optJSONObject(0);
                if (StringUtil.isBlank(info.getClsno())) {
                    info.setClsno(object.optString("classno"));
                }
                if (StringUtil.isBlank(info.getParStdid()) || info.getParStdid().equals("0")) {
                    info.setParStdid(object.optString("stdid"));
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        accountDao.update(info);
    }

    /**
     * Writes both tokens onto the first stored row; if no row is stored, nothing is written.
     */
    public void updateAccountNames(String accessToken, String preauthToken) {
        QueryBuilder<AccountData> builder = accountQuery();
        if (builder != null && builder.list() != null && builder.list().size() > 0) {
            AccountData updateData = builder.list().get(0);
            updateData.setAccessToken(accessToken);
            updateData.setPreauthToken(preauthToken);
            accountDao.update(updateData);
        }

    }

    /**
     * Reads with optString, so a key holding a non-string value is converted instead of throwing.
     * This method reads school type from the key "schooltype", while saveAccountFromJson reads
     * "school_type".
     */
    public void updateSchoolYear(JSONObject jason) {
        QueryBuilder<AccountData> builder = this.accountQuery();
        if (builder != null && builder.list() != null && builder.list().size() > 0) {
            AccountData updateData = builder.list().get(0);
            if (jason.has("schooltype")) {
                updateData.setSchoolType(jason.optString("schooltype"));
            }
            if (jason.has("seyear")) {
                updateData.setSeyear(jason.optString("seyear"));
            }
            if (jason.has("sesem")) {
                updateData.setSesem(jason.optString("sesem"));
            }
            if (jason.has("pro_classid")) {
                updateData.setProClassid(jason.optString("pro_classid"));
            }
            if (jason.has("pro_classname")) {
                updateData.setProClassname(jason.optString("pro_classname"));
            }
            if (jason.has("pic")) {
                updateData.setPic(jason.optString("pic"));
            }
            // purePreschool is recomputed only when schoolyeartype is present; otherwise the
            // stored flag is kept.
            if (jason.has("schoolyeartype")) {
                String schoolyeartype = jason.optString("schoolyeartype");
                updateData.setSchoolYearType(schoolyeartype);
                // 只有每個學年類型都是 32 時才為 true
                String[] yearArr = schoolyeartype.split(",");
                // Uses the same rule as saveAccountFromJson. "32" gives true, while "32,1" or ","
                // (an empty array) gives false.
                boolean pureStatus = yearArr.length >= 1;
                for (int i = 0; i < yearArr.length; i++) {
                    if (!yearArr[i].equals("32")) {
                        pureStatus = false;
                    }
                }
                updateData.setPurePreschool(pureStatus);
            }
            if (jason.has("schoolyearno")) {
                updateData.setSchoolYearNo(jason.optString("schoolyearno"));
            }
            if (jason.has("schoolyearname")) {
                updateData.setSchoolYearName(jason.optString("schoolyearname"));
            }
            if (jason.has("schoolyearaccess")) {
                updateData.setSchoolYearAccess(jason.optString("schoolyearaccess"));
            }
            accountDao.update(updateData);
        }
    }


}
