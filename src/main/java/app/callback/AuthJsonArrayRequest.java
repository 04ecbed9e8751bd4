/*
 * Volley request whose reply is parsed as a JSONArray and whose headers read the owning
 * ApiRequester's token state when sent, adding a Bearer header only when that requester has a
 * token.
 */
package app.callback;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.core.AppLog;

/**自定義 JSONArray Request class。*/
class AuthJsonArrayRequest extends ApiRequester.JsonArrayResponseRequest {
    final ApiRequester requester;
    /** 改變 Content-Type 並注入 Authorization Header 的 JSONArray Request。 */
    AuthJsonArrayRequest(ApiRequester requester, int method, String url, JSONObject jsonRequest, Response.Listener listener, Response.ErrorListener errorListener) {
        // JsonArrayResponseRequest is an inner class of ApiRequester, so its constructor needs an
        // outer instance, supplied by this qualified super call.
        requester.super(method, url, jsonRequest, listener, errorListener);
        this.requester = requester;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        if(ApiRequester.isUseAuth(requester)) {
            header.put("Authorization", "Bearer " + ApiRequester.getAccessToken(requester));
            AppLog.d("Common_WebApi","token = [hidden]");
        }
        return header;
    }
}
