package app.util;

import app.callback.ApiRequest;

import java.util.HashMap;
import java.util.Map;

import app.data.UserRoleCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.core.AppLog;
import app.core.SchoolApp;

import app.model.SchoolInfo;

/**
 * Per-domain remote access tokens held in a static map for the process lifetime; a null entry
 * means never requested, an empty string means requested but not yet answered.
 */
public class RemoteAccessTokenCache {
    private static Map<String, String> tokens = new HashMap<>();

    public static void refreshTokens() {
        for (SchoolInfo schoolInfo : UserRoleCache.getInstance().findAll()) {
            String schoolDomain = schoolInfo.getDomain();
            if (StringUtil.isBlank(schoolDomain)) {
                continue;
            }

            // Skips domains already holding a token or a pending request, so a domain is not
            // fetched again unless its request failed.
            if (tokens.get(schoolDomain) != null) {
                continue;
            }

            // A domain found in the base URL takes the access token directly, keyed by
            // that whole base URL rather than by the domain.
            if (SchoolApp.getInstance().getTargetUrlBase().contains(schoolDomain)) {
                saveToken(SchoolApp.getInstance().getTargetUrlBase(), SchoolApp.getInstance().getAccessToken());
                continue;
            }

            // Empty placeholder marks the domain as already requested
            tokens.put(schoolDomain, "");

            try {
                fetchRemoteToken(schoolInfo);
            } catch (JSONException e) {
                // JSON errors building the request are rethrown unchecked, ending the loop for the
                // remaining schools.
                throw new RuntimeException(e);
            }
        }
    }
    private static void fetchRemoteToken(SchoolInfo schoolInfo) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("domain", schoolInfo.getDomain());
        params.put("schno", schoolInfo.getSchno());
        params.put("posid", schoolInfo.getPosId());
        // The student id is sent only when the position id is exactly "-666".
        if("-666".equals(schoolInfo.getPosId()))
        {
            params.put("stdid", schoolInfo.getStdid());
        }
        if (!StringUtil.isBlank(schoolInfo.getProClassid())) {
            params.put("pro_classid", schoolInfo.getProClassid());
        }

        new ApiRequest()
                .setType(0)
                .setTimeoutSeconds(1)
                .setEndpoint("oauth_data/service/auth/remote_access_token/select")
                .setApiName("getRemoteAccessToken")
                .setParams(params)
                .setToken(SchoolApp.getInstance().getAccessToken())
                .setSuccessCallback((array, response) -> RemoteAccessTokenCache.onTokenFetched(schoolInfo, array, response))
                .setFailureCallback(error -> {
                    tokens.remove(schoolInfo.getDomain());
                    RemoteAccessTokenCache.onTokenError(error);
                })
                .execute();
    }

    public static String getToken(String schoolDomain) {
        return tokens.get(schoolDomain);
    }

    private static void onTokenFetched(SchoolInfo schoolInfo, JSONArray array, JSONObject response) throws JSONException {
        // Only the first array element is read; an empty array throws and the placeholder stays,
        // so the domain is not retried.
        saveToken(schoolInfo.getDomain(), array.getJSONObject(0).getString("access_token"));
    }

    /**
     * The empty placeholder is cleared before this is called on failure, so refreshTokens will
     * retry that domain.
     */
    private static void onTokenError(JSONObject error) {
    }

    private static void saveToken(String domain, String token) {
        AppLog.log("RemoteAccessTokenCache", String.format("setToken, %s", domain));
        tokens.put(domain, token);
    }
}
