/*
 * Finds and shows profile photos for the signed-in account, for students and for teachers. Each
 * lookup first checks a static per-kind cache keyed by school code and id. On a miss it calls the
 * personal_photo select endpoint; student and teacher queries send an encrypted body. The returned
 * uuid becomes a web-root/open/file/d/ URL, which is passed to PhotoCallback and cached with its
 * expire_time. Failures and blank uuids are cached as an empty uuid, so later lookups yield null
 * without a request until that entry expires. The static show methods pass the URL to Glide, show
 * a default icon for null, and skip views whose Activity is destroyed.
 */
package tw.com.gartavan.app.scss12.schapp.tools.image;

import app.util.RemoteAccessTokenCache;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import app.callback.ApiRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

import app.core.AppLog;
import app.core.SchoolApp;

import app.model.AccountData;
import app.data.AccountRepository;
import app.util.DateTools;
import crypto.CryptoUtils;

public class PersonalPhotoLoader {
    /**
     * The maps are static, so every instance shares them for the whole process, and they are plain
     * HashMaps with no locking. Keys are "<school code>_<idno>"; values hold uuid and expire_time,
     * where a uuid of "" marks a known absence.
     */
    private static Map<String, JSONObject> accountPhotoCache = new HashMap<>();
    /**
     * Same layout as accountPhotoCache, keyed "<schno>_<teaid>".
     */
    private static Map<String, JSONObject> teacherPhotoCache = new HashMap<>();
    /**
     * Same layout as accountPhotoCache, keyed "<schno>_<stdid>".
     */
    private static Map<String, JSONObject> studentPhotoCache = new HashMap<>();

    /**
     * Receives the photo URL, or null for a missing id, a blank uuid, a failed request or a cached
     * absence.
     */
    public interface PhotoCallback {
        void onResult(String photoUrl);
    }

    /**
     * 載入當前登入帳號頭像至 ImageView
     * @param imageView 目標 ImageView
     */
    public static void loadSelfPhoto(ImageView imageView) {
        AccountRepository accountRepo = AccountRepository.getInstance(SchoolApp.getInstance().getAppContext());
        AccountData me=accountRepo.getAccount();

        // Role std shows the account's own id as a student, par shows the linked student from
        // getParStdid, and any other role shows the account as a teacher. The ids must be numeric,
        // or Integer.valueOf throws NumberFormatException. A blank user id or linked student id
        // leaves the ImageView unchanged.
        String role = me.getRole();
        String userId = me.getUserid();
        if (StringUtil.isBlank(userId)) return;

        Integer accountId = Integer.valueOf(userId);

        switch (role) {
            case "std":
                showStudentPhoto(imageView, null, accountId);
                break;
            case "par":
                if (StringUtil.isBlank(me.getParStdid())) return;
                showStudentPhoto(imageView, null, Integer.valueOf(me.getParStdid()));
                break;
            default:
                showTeacherPhoto(imageView, null, accountId);
                break;
        }
    }

    /**
     * 以學號查詢並顯示學生頭像
     */
    public static void showStudentPhoto(final ImageView imageView, String schno, Integer stdid) {
        // A null domain sends the query to the app's own base URL with its access token.
        showStudentPhotoWithDomain(imageView, null, schno, stdid);
    }

    /**
     * 以學號 + remote domain 查詢並顯示學生頭像（遠端查詢）
     * 透過 /open/file/d/{uuid} endpoint
     * @param domain remote domain host，null 表示本機
     */
    public static void showStudentPhotoWithDomain(final ImageView imageView, String domain, String schno, Integer stdid) {
        // A fresh instance per call works because all cache state is static. The lambda sets the
        // view whenever the lookup answers, which is immediate on a cache hit.
        new PersonalPhotoLoader().loadStudentPhotoFromServer(domain, schno, stdid, photoUrl -> setStudentPhotoView(imageView, photoUrl));
    }


    /**
     * 以教師 ID 查詢並顯示教師頭像
     */
    public static void showTeacherPhoto(ImageView imageView, String schno, Integer teaid) {
        showTeacherPhotoWithDomain(imageView, null, schno, teaid);
    }

    /**
     * 以教師 ID + remote domain 查詢並顯示教師頭像（遠端查詢）
     * 透過 /open/file/d/{uuid} endpoint
     * @param domain remote domain host，null 表示本機
     */
    public static void showTeacherPhotoWithDomain(final ImageView imageView, String domain, String schno, Integer teaid) {
        // Same flow as the student path, keyed by teacher id and setting the view through
        // setTeacherPhotoView.
        new PersonalPhotoLoader().loadTeacherPhotoFromServer(domain, schno, teaid, photoUrl -> setTeacherPhotoView(imageView, photoUrl));
    }

    /** 快取當前帳號頭像資訊 */
    private void cacheAccountPhoto(String idno, String uuid, String expireTime) throws JSONException {
        // Uses the current account's school code, the same key getCachedAccountPhoto builds.
        String idnoCache = String.format("%s_%s", getCurrentUser().getSchno(), idno);
        JSONObject item = new JSONObject();
        item.put("uuid", uuid);
        item.put("expire_time", expireTime);
        accountPhotoCache.put(idnoCache, item);
    }

    /** 快取學生頭像資訊 */
    private void cacheStudentPhoto(String schno, Integer stdid, String uuid, String expireTime) throws JSONException {
        // A blank schno falls back to the current school, the same rule getCachedStudentPhoto
        // applies, so stores and lookups land on one key; school S01 with stdid 42 gives "S01_42".
        String cacheKey = (StringUtil.isBlank(schno) ? getCurrentUser().getSchno() : schno) + "_" + stdid;
        JSONObject item = new JSONObject();
        item.put("uuid", uuid);
        item.put("expire_time", expireTime);
        studentPhotoCache.put(cacheKey, item);
    }

    /** 快取教師頭像資訊 */
    private void cacheTeacherPhoto(String schno, Integer teaid, String uuid, String expireTime) throws JSONException {
        // Same key rule as cacheStudentPhoto, using the teacher id.
        String cacheKey = (StringUtil.isBlank(schno) ? getCurrentUser().getSchno() : schno) + "_" + teaid;
        JSONObject item = new JSONObject();
        item.put("uuid", uuid);
        item.put("expire_time", expireTime);
        teacherPhotoCache.put(cacheKey, item);
    }

    /** 取得快取中的帳號頭像 uidno */
    private String getCachedAccountPhoto(String idno) throws JSONException {
        String cacheKey = String.format("%s_%s", getCurrentUser().getSchno(), idno);
        AppLog.debug("getIdnoCache", cacheKey);
        JSONObject cached = accountPhotoCache.get(cacheKey);
        if (cached == null) return null;

        // The times are compared as strings, which orders them only if expire_time shares the
        // fixed-width format of DateTools.currentTimestamp(12). An expired entry is removed, so
        // the next call queries again. A missing field throws JSONException to the caller.
        String expireTime = cached.getString("expire_time");
        String now = DateTools.currentTimestamp(12);
        if (now.compareTo(expireTime) >= 0) {
            accountPhotoCache.remove(cacheKey);
            return null;
        }
        // Returns "" for a cached absence and the uuid otherwise; callers treat "" differently
        // from null, which means a miss.
        return cached.getString("uuid");
    }

    private String buildPhotoUrl(String baseUrl, String uuid) {
        // baseUrl is used as a prefix with no separator added, so it must end with "/".
        return String.format("%sweb-root/open/file/d/%s", baseUrl, uuid);
    }

    /** 取得快取中的學生頭像 uidno */
    private String getCachedStudentPhoto(String schno, Integer stdid) throws JSONException {
        // The same expiry handling as getCachedAccountPhoto, but the school code falls back to the
        // current account's only when schno is blank.
        String cacheKey = (StringUtil.isBlank(schno) ? getCurrentUser().getSchno() : schno) + "_" + stdid;
        JSONObject cached = studentPhotoCache.get(cacheKey);
        if (cached == null) return null;

        String expireTime = cached.getString("expire_time");
        String now = DateTools.currentTimestamp(12);
        if (now.compareTo(expireTime) >= 0) {
            studentPhotoCache.remove(cacheKey);
            return null;
        }
        return cached.getString("uuid");
    }

    /** 取得快取中的教師頭像 uidno */
    private String getCachedTeacherPhoto(String schno, Integer teaid) throws JSONException {
        String cacheKey = (StringUtil.isBlank(schno) ? getCurrentUser().getSchno() : schno) + "_" + teaid;
        JSONObject cached = teacherPhotoCache.get(cacheKey);
        if (cached == null) return null;

        String expireTime = cached.getString("expire_time");
        String now = DateTools.currentTimestamp(12);
        if (now.compareTo(expireTime) >= 0) {
            teacherPhotoCache.remove(cacheKey);
            return null;
        }
        return cached.getString("uuid");
    }

    /** 取得當前登入帳號資料 */
    private AccountData getCurrentUser() {
        // Queried on each call rather than held, so cache keys follow the account that is signed
        // in at that moment.
        return AccountRepository.getInstance(SchoolApp.getInstance().getAppContext()).getAccount();
    }

    /** 檢查 Activity 是否已銷毀（防 Glide 載圖時 crash） */
    private static Boolean isActivityDestroyed(View view) {
        Context context = view.getContext();
        // Wrapper contexts are unwrapped to find the Activity. A null context counts as destroyed.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // A non-null context with no Activity behind it, such as the application context, counts
        // as not destroyed.
        boolean isExist = context instanceof Activity ? !((Activity) context).isDestroyed() : context != null;
        return !isExist;
    }

    /** 處理帳號頭像回應成功 */
    private void handleAccountPhotoResponse(PhotoCallback cb, JSONArray ja, JSONObject response) {
        try {
            // Both fields are read before the callback runs, so a response missing either throws
            // JSONException, which is only logged: the callback is not called and nothing is
            // cached.
            String uuid = response.getString("uuid");
            String expireTime = response.getString("expire_time");
            if (StringUtil.isBlank(uuid)) {
                cb.onResult(null);
            } else {
                // Account photo URLs are built from the app's own base URL, both here and on a
                // cache hit.
                cb.onResult(buildPhotoUrl(SchoolApp.getInstance().getTargetUrlBase(), uuid));
            }
            // The callback runs before caching. A blank uuid is still stored with the server's
            // expire_time, so later calls return null without a request.
            cacheAccountPhoto(getCurrentUser().getIdentity(), uuid, expireTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** 處理帳號頭像回應失敗 */
    private void handleAccountPhotoError(PhotoCallback cb, JSONObject errorResponse) {
        try {
            // Any failure caches an empty uuid that expires 50 minutes from now, which suppresses
            // retries for that long; the error body is not inspected.
            String expireTime = DateTools.addMinutes(DateTools.currentTimestamp(12), 50);
            cb.onResult(null);
            cacheAccountPhoto(getCurrentUser().getIdentity(), "", expireTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** 處理學生頭像回應成功 */
    private void handleStudentPhotoResponse(PhotoCallback cb, String baseUrl, String schno, Integer stdid, JSONArray ja, JSONObject response) {
        try {
            String uuid = response.getString("uuid");
            String expireTime = response.getString("expire_time");
            if (StringUtil.isBlank(uuid)) {
                cb.onResult(null);
            } else {
                cb.onResult(buildPhotoUrl(baseUrl, uuid));
            }
            // schno here is already resolved by loadStudentPhotoFromServer, so this entry matches
            // the lookup key.
            cacheStudentPhoto(schno, stdid, uuid, expireTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** 處理學生頭像回應失敗 */
    private void handleStudentPhotoError(PhotoCallback cb, String schno, Integer stdid, JSONObject errorResponse) {
        try {
            // Same 50-minute absence entry as the account path, stored under the student's key.
            String expireTime = DateTools.addMinutes(DateTools.currentTimestamp(12), 50);
            cb.onResult(null);
            cacheStudentPhoto(schno, stdid, "", expireTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** 處理教師頭像回應成功 */
    private void handleTeacherPhotoResponse(PhotoCallback cb, String baseUrl, String schno, Integer teaid, JSONArray ja, JSONObject response) {
        try {
            String uuid = response.getString("uuid");
            String expireTime = response.getString("expire_time");
            if (StringUtil.isBlank(uuid)) {
                cb.onResult(null);
            } else {
                cb.onResult(buildPhotoUrl(baseUrl, uuid));
            }
            // Stored under the same "<schno>_<teaid>" key that getCachedTeacherPhoto reads.
            cacheTeacherPhoto(schno, teaid, uuid, expireTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** 處理教師頭像回應失敗 */
    private void handleTeacherPhotoError(PhotoCallback cb, String schno, Integer teaid, JSONObject errorResponse) {
        try {
            String expireTime = DateTools.addMinutes(DateTools.currentTimestamp(12), 50);
            cb.onResult(null);
            // Same 50-minute absence entry, under the teacher's key.
            cacheTeacherPhoto(schno, teaid, "", expireTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** 學生頭像顯示：空值顯示預設圖，有網址則載入；Activity 已銷毀時不處理 */
    private static void setStudentPhotoView(ImageView imageView, String photoUrl) {
        // Glide.with throws for a destroyed Activity, so this check must stay ahead of it.
        if (isActivityDestroyed(imageView)) return;
        if (StringUtil.isBlank(photoUrl)) {
            imageView.setImageResource(R.drawable.icon_account_default);
        } else {
            // error() shows the default icon when the download or decode fails, and Glide ties the
            // request to the view's lifecycle.
            Glide.with(imageView)
                    .load(photoUrl)
                    .error(R.drawable.icon_account_default)
                    .into(imageView);
        }
    }

    /** 教師頭像顯示：空值顯示預設圖，有網址則載入；Activity 已銷毀時不處理 */
    private static void setTeacherPhotoView(ImageView imageView, String photoUrl) {
        if (isActivityDestroyed(imageView)) return;
        if (StringUtil.isBlank(photoUrl)) {
            imageView.setImageResource(R.drawable.icon_account_default);
        } else {
            Glide.with(imageView)
                    .load(photoUrl)
                    .error(R.drawable.icon_account_default)
                    .into(imageView);
        }
    }

    /**
     * 取得當前登入帳號頭像 URL（結果透過 PhotoCallback 返回）
     */
    public void loadAccountPhoto(PhotoCallback cb) {
        // From the cache, null means a miss or expiry and "" means a known absence, which returns
        // null at once. Any other value is a uuid turned into a URL with no request. A malformed
        // entry's JSONException is logged and treated as a miss.
        try {
            String cachedUuid = getCachedAccountPhoto(getCurrentUser().getIdentity());
            if ("".equals(cachedUuid)) {
                cb.onResult(null);
                return;
            }
            if (!StringUtil.isBlank(cachedUuid)) {
                cb.onResult(buildPhotoUrl(SchoolApp.getInstance().getTargetUrlBase(), cachedUuid));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PersonalPhotoLoader self = this;
        // The account query sends empty params with the app's access token and a one-second
        // timeout, and sets no base URL of its own.
        new ApiRequest().setType(0)
                .setTimeoutSeconds(1)
                .setEndpoint("web-app_program/service/oauth_data/personal_photo/select")
                .setApiName("getPersonalPhoto")
                .setParams(new JSONObject())
                .setToken(SchoolApp.getInstance().getAccessToken())
                .setSuccessCallback((ja, response) -> self.handleAccountPhotoResponse(cb, ja, response))
                .setFailureCallback(errJson -> self.handleAccountPhotoError(cb, errJson))
                .execute();
    }

    /**
     * 以學號查詢學生頭像 URL（結果透過 PhotoCallback 返回）
     */
    public void loadStudentPhotoById(String schno, Integer stdid, PhotoCallback cb) {
        // Local variant: the null domain selects the app's base URL and access token.
        loadStudentPhotoFromServer(null, schno, stdid, cb);
    }

    /**
     * 遠端學生頭像查詢：先查快取，未命中則呼叫 personal_photo API 取得 uuid，
     * 組成網址後回呼並存入快取。
     *
     * @param domain    遠程主機 domain，null 表示本機（使用 SchoolApp base URL + access token）
     * @param schno 學校代碼（可為 null 以使用當前帳號的學校）
     * @param stdid 學生 ID
     * @param cb        結果回呼
     */
    public void loadStudentPhotoFromServer(String domain, String schno, Integer stdid, PhotoCallback cb) {
        // With no domain, getTargetUrlBase() serves as the host. The token falls back to the access
        // token when RemoteAccessTokenCache has none for that host.
        String resolvedDomain = StringUtil.isBlank(domain)
                ? SchoolApp.getInstance().getTargetUrlBase()
                : domain;
        String token = RemoteAccessTokenCache.getToken(resolvedDomain);
        if (token == null) token = SchoolApp.getInstance().getAccessToken();
        String baseUrl = resolvedDomain.startsWith("http") ? resolvedDomain : "https://" + resolvedDomain + "/";

        JSONObject param = new JSONObject();
        try {
            // The null-id check runs before any cache or network work, so the callback still
            // receives null.
            if (stdid == null) {
                cb.onResult(null);
                return;
            }

            // The cache is read before schno is resolved; getCachedStudentPhoto applies the same
            // blank-schno fallback, so the key matches the entry the handlers write later.
            String cached = getCachedStudentPhoto(schno, stdid);
            if ("".equals(cached)) {
                cb.onResult(null);
                return;
            }
            if (!StringUtil.isBlank(cached)) {
                cb.onResult(buildPhotoUrl(baseUrl, cached));
                return;
            }

            // Resolved here so the request body and the handlers' cache entry carry an explicit
            // school code.
            if (StringUtil.isBlank(schno)) {
                schno = getCurrentUser().getSchno();
            }

            JSONObject paramObj = new JSONObject();
            paramObj.put("schno", schno);
            paramObj.put("stdid", stdid);

            // domain is forwarded only when the caller passed one; a local lookup sends just schno
            // and stdid.
            if (!StringUtil.isBlank(domain)) {
                paramObj.put("domain", domain);
            }

            AppLog.debug("getPersonalPhoto", paramObj.toString());
            // The JSON is encrypted by CryptoUtils and sent as the single param field.
            String encryptedParams = CryptoUtils.getInstance().encrypt(paramObj.toString());
            param.put("param", encryptedParams);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        PersonalPhotoLoader self = this;
        // The effectively final copy is needed for the lambdas, because schno may be
        // reassigned above.
        String finalSchno = schno;
        // Uses a one-second timeout. The handlers receive the resolved baseUrl, so a URL built
        // from the response points at the host that answered.
        new ApiRequest().setType(0)
                .setTimeoutSeconds(1)
                .setBaseUrl(baseUrl)
                .setToken(token)
                .setEndpoint("web-app_program/service/oauth_data/personal_photo/select")
                .setApiName("getPersonalPhoto")
                .setParams(param)
                .setSuccessCallback((ja, response) -> self.handleStudentPhotoResponse(cb, baseUrl, finalSchno, stdid, ja, response))
                .setFailureCallback(errJson -> self.handleStudentPhotoError(cb, finalSchno, stdid, errJson))
                .execute();
    }

    /**
     * 遠端教師頭像查詢：先查快取，未命中則呼叫 personal_photo API 取得 uuid。
     *
     * @param domain    遠程主機 domain，null 表示本機
     * @param schno 學校代碼（可為 null 以使用當前帳號的學校）
     * @param teaid 教師 ID
     * @param cb        結果回呼
     */
    public void loadTeacherPhotoFromServer(String domain, String schno, Integer teaid, PhotoCallback cb) {
        String resolvedDomain = StringUtil.isBlank(domain)
                ? SchoolApp.getInstance().getTargetUrlBase()
                : domain;
        String token = RemoteAccessTokenCache.getToken(resolvedDomain);
        if (token == null) token = SchoolApp.getInstance().getAccessToken();
        String baseUrl = resolvedDomain.startsWith("http") ? resolvedDomain : "https://" + resolvedDomain + "/";

        JSONObject param = new JSONObject();
        try {
            // A null teacher id answers null before any cache or network work.
            if (teaid == null) {
                cb.onResult(null);
                return;
            }

            // A cached "" short-circuits to null; a non-blank uuid builds the URL from baseUrl
            // without a request.
            String cached = getCachedTeacherPhoto(schno, teaid);
            if ("".equals(cached)) {
                cb.onResult(null);
                return;
            }
            if (!StringUtil.isBlank(cached)) {
                cb.onResult(buildPhotoUrl(baseUrl, cached));
                return;
            }

            // Resolved after the cache check; both the request body and the cached entry use this
            // value.
            if (StringUtil.isBlank(schno)) {
                schno = getCurrentUser().getSchno();
            }

            JSONObject paramObj = new JSONObject();
            paramObj.put("schno", schno);
            paramObj.put("teaid", teaid);

            if (!StringUtil.isBlank(domain)) {
                paramObj.put("domain", domain);
            }

            AppLog.debug("getPersonalPhoto", paramObj.toString());
            String encryptedParams = CryptoUtils.getInstance().encrypt(paramObj.toString());
            param.put("param", encryptedParams);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        PersonalPhotoLoader self = this;
        // Effectively final copy of the possibly reassigned schno, so the lambdas can capture it.
        String finalSchno = schno;
        // Both success and failure write to teacherPhotoCache, so a second call for the same id
        // before the entry expires makes no request.
        new ApiRequest().setType(0)
                .setTimeoutSeconds(1)
                .setBaseUrl(baseUrl)
                .setToken(token)
                .setEndpoint("web-app_program/service/oauth_data/personal_photo/select")
                .setApiName("getPersonalPhoto")
                .setParams(param)
                .setSuccessCallback((ja, response) -> self.handleTeacherPhotoResponse(cb, baseUrl, finalSchno, teaid, ja, response))
                .setFailureCallback(errJson -> self.handleTeacherPhotoError(cb, finalSchno, teaid, errJson))
                .execute();
    }
}
