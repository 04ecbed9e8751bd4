/*
 * Sends OAuth token requests as form POSTs through Volley and routes each reply to one of two
 * callback types. The AuthCallback constructor serves requestAccessTokenByTimeout, which passes a
 * null callback name so results reach AuthCallback. The ApiRequester and FileUploader constructors
 * serve refreshAccessToken, whose "reAuth" name routes results to ReAuthCallback. Each constructor
 * sets only one of the two callbacks, so a method used with the other kind of instance would reach
 * a null callback. All request values are formatted into the URL using format strings held by
 * SchoolApp.
 */
package app.callback;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppLog;
import app.core.SchoolApp;

public class OauthRequester {

    private final Context context;
    private RequestQueue requestQueue;
    private final SchoolApp session;
    private AuthCallback callback;
    private ReAuthCallback reAuthCallback;

    /**
     * The callback must also be a Context, or the cast throws ClassCastException.
     */
    public OauthRequester(AuthCallback authCallback) {
        this.callback = authCallback;
        this.context = (Context) authCallback;
        session = SchoolApp.getInstance();
    }

    private void handleError(String callbackName, VolleyError e){
        AppLog.verbose("Common_Oauth", "\u53d6\u5f97\u5931\u6557" + ":" + e.toString());
        // A null name marks a first-time token request; otherwise every Volley error, whatever its
        // cause, goes to onAuthExpired with the error text under "message".
        if (callbackName == null) {
            callback.onError(e.toString());
        } else {
            try {
                JSONObject error = new JSONObject();
                error.put("message", e.toString());
                reAuthCallback.onAuthExpired(error, callbackName);
            } catch (JSONException jse) {
                jse.printStackTrace();
            }
        }
    }

    private void sendRequest(String url, String callbackName) {
        // One Volley queue is shared across the app under the key "http"; the first request
        // creates and registers it.
        if (SchoolApp.getInstance().getRequestQueues().containsKey("http")) {
            requestQueue = SchoolApp.getInstance().getRequestQueues().get("http");
        } else {
            requestQueue = Volley.newRequestQueue(context);
            SchoolApp.getInstance().getRequestQueues().put("http", requestQueue);
        }
        Request<String> request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppLog.verbose("Common_Oauth", callbackName + " " + "\u6210\u529f\u53d6\u5f97");
                        JSONObject obj = new JSONObject();
                        // A reply that is not JSON leaves obj as an empty object, so the callbacks
                        // still run but see no token fields.
                        try {
                            obj = new JSONObject(response);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        if (callbackName == null) {
                            callback.onSuccess(obj);
                        } else {
                            reAuthCallback.onReAuthSuccess(obj, callbackName);
                        }
                    }
                }, (VolleyError e) -> {
                    handleError(callbackName, e);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // The form body is empty; every value travels in the URL.
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };
        // 300,000 ms timeout, one retry and a backoff multiplier of 1.0, so the retry keeps the
        // same timeout; caching is off so each token request reaches the server.
        request.setRetryPolicy(new DefaultRetryPolicy(300 * 1000, 1, 1.0f));
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    public void requestAccessTokenByTimeout(JSONObject parameter) {
        try {
            // All seven keys are required: a missing one throws JSONException before any request
            // is sent, and no callback runs. The values fill the format's placeholders in the
            // order they are read here.
            String ip = parameter.getString("ip");
            String fixedip = parameter.getString("fixedip");
            String callback = parameter.getString("callback");
            String client_id = parameter.getString("client_id");
            String client_secret = parameter.getString("client_secret");
            String timeout_token = parameter.getString("timeout_token");
            String device_id = parameter.getString("device_id");
            String url = String.format(session.getTokenUrlFormat(), ip, fixedip, callback, client_id, client_secret, timeout_token, device_id);
            // the url carries the client secret and tokens, so it is not logged
            AppLog.verbose("Common_Oauth", "getAccessTokenByTimeoutToken");
            sendRequest(url, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void refreshAccessToken() {
        try {
            // Only the preauth token is URL-encoded as UTF-8; the other values go into the URL as
            // they are. Any exception is printed and no callback runs.
            String preauth_token = URLEncoder.encode(session.getPreauthToken(), "utf-8");
            String url = String.format(session.getRefreshUrlFormat(), session.getTargetUrlBase(), session.getFixedTargetUrlBase(),
                    session.getCodeProcessPath(), session.getClientId(), session.getClientSecret(), session.getDeviceId(),
                    preauth_token);

            // the url carries the client secret and tokens, so it is not logged
            AppLog.verbose("Common_Oauth", "updateAccess_TokenByPreauth_Token");
            sendRequest(url, "reAuth");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-private; sends refresh replies to the ApiRequester's authCallback and uses its
     * context.
     */
    OauthRequester(ApiRequester apiRequester) {
        this.context = apiRequester.context;
        this.reAuthCallback = apiRequester.authCallback;
        session = SchoolApp.getInstance();
    }

    /**
     * Package-private; used by FileUploader.reauthenticate, sending refresh replies to its
     * reAuthCallback and using its Activity as the Context.
     */
    OauthRequester(FileUploader fileUploader) {
        this.context = fileUploader.activity;
        this.reAuthCallback = fileUploader.reAuthCallback;
        session = SchoolApp.getInstance();
    }
}
