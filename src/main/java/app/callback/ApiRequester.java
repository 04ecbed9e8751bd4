/*
 * Sends API calls through Volley or OkHttp and hands the results to an ApiCallback. Each protected
 * entry method stores the URL, params, token, callback name and a requestMode key in fields, then
 * calls selectQueueAndDispatch. That method picks a RequestQueue: a shared plain queue for http
 * URLs, or a per-domain queue whose SSL stack holds only the certificates listed in CertCache and
 * stored on disk. When the list or the files are missing, they are downloaded on background
 * threads first, and the method is called again once they arrive. dispatch then maps requestMode
 * to one send method, whose listeners reshape the reply into a JSONArray plus an extra JSONObject,
 * or into an error object. An auth-expired marker in an error body starts a token refresh, and
 * authCallback resends the request; because every call overwrites the shared fields, an instance
 * carries one request at a time.
 */
package app.callback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

import app.data.AccountRepository;
import app.data.CertCache;

import app.model.AccountData;
import app.model.CertItem;

import app.core.AppLog;
import app.core.SchoolApp;

import files.FilePicker;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.webapilibs.ApiTimeoutService;

/**
 * Volley 請求調度器。
 *
 * <p>流程概述（每次 API 呼叫都會經過）：
 * <ol>
 *   <li>{@link #selectQueueAndDispatch()} 決定要用哪條網路路徑：HTTP 或 HTTPS</li>
 *   <li> HTTPS 先檢查憑證佇列是否齊備；沒有就觸發
 *       {@link #downloadCertConfig}（下載設定檔）＋ {@link #downloadCert}（下載各 .crt）</li>
 *   <li> 憑證就緒後 {@link #createSslStack} 建立自定義 SSL 工廠，
 *       {@link #dispatch()} 依 requestMode 選方法</li>
 *   <li>OkHttp 路徑（{@link #sendOkHttpPostJson}）會把 HTTP 呼叫交給 OkHttp 函式庫</li>
 * </ol>
 */
public class ApiRequester {
    /**
     * Request body for the JSON modes and the source of the GET query in sendJsonArrayRequest.
     * sendPostJson nests it under "para"; for "userinfo" it also carries access_token, which the
     * re-auth path replaces before resending.
     */
    public JSONObject params;
    /**
     * Form fields, read only by the volley_post_string path through getParams.
     */
    Map<String, String> formParams;
    private String accessToken;
    /**
     * Set from whether the token passed to an entry method is non-empty. When true, each send
     * method except sendPostForm adds an "Authorization: Bearer <token>" header.
     */
    private boolean useAuth;
    /**
     * Full request URL, built from baseUrl plus path. selectQueueAndDispatch needs a "/" after the
     * host to cut out the domain, or substring throws. sendJsonArrayRequest and getWithQuery
     * rewrite it in place.
     */
    private String url;
    /**
     * Queue chosen by selectQueueAndDispatch; every Volley send method adds to it, so it must be
     * set before dispatch runs.
     */
    private RequestQueue requestQueue;
   /**
    * Name echoed back to ApiCallback so the caller can tell replies apart. "userinfo" and "getIP"
    * get special handling in the response and re-auth code.
    */
   protected String apiName;
    /**
     * Volley Request.Method constant, used only by the volley_JSONObject, volley_JSONArray,
     * volley_JSON and volley_Int modes.
     */
    int httpMethod;
    /**
     * Key that dispatch switches on. It starts empty, and an empty or unknown value sends nothing
     * and calls back nothing.
     */
    String requestMode = "";
    /**
     * Per-certificate attempt counters, indexed like the CertCache list. selectQueueAndDispatch
     * recreates the array each time it finds a non-empty list.
     */
    int[] certRetryCounts;
    private final ApiCallback callback;
    /**
     * Application context from SchoolApp; used for strings, files, services and starting
     * activities.
     */
    Context context;
    /**
     * Read only by the OkHttp path: "JSONArray", "JSONObject" and "String" pick a raw parse, and
     * any other value uses the result/list/extra envelope parse.
     */
    String resultType = "";
    /**
     * Read only by sendOkHttpPostJson; sendPostJson always wraps the params.
     */
    boolean wrapEnvelope = true;

    /**
     * 憑證設定檔下載的嘗試次數，超過 3 次就回報失敗。
     */
    int settingsRetries = 0;

    /** 連線失敗後是否要刪除本地 .crt（最多清一次，避免無限清） */
    boolean certCleanPending = true;

    /** 憑證下載完成的計數（供 {@link #selectQueueAndDispatch} 判斷是否就緒） */
    int certReadyCount = 0;

    /** 憑證就緒的門檻數 */
    int certTotal = 0;

    /** 重新驗證的回呼：成功就更新 token 並重送請求，失敗就提示後回到主頁面。 */
    ReAuthCallback authCallback = new ReAuthCallback() {
        // Shows a dialog that cannot be dismissed; role "par" selects the auth_expired_par text.
        // Confirming deletes the stored accounts and restarts at MainActivity. If reading the
        // account throws, for example on a null account, no dialog appears and the exception is
        // only printed.
        @Override
        public void onAuthExpired(JSONObject object, String callbackName) {
            AppLog.d("updateAccessPurview", "callbackName = " + callbackName);
            try {
                String message = AccountRepository.getInstance(context).getAccount().getRole().equals("par")
                        ? context.getString(R.string.auth_expired_par)
                        : context.getString(R.string.auth_expired);
                // The dialog uses the callback as its context when the callback is an Activity,
                // and falls back to the application context otherwise.
                new AlertDialog.Builder(callback instanceof Activity ? (Activity) callback : context).setCancelable(false).setMessage(message)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> {
                            AccountRepository.getInstance(context).deleteAccounts();
                            restartToMain();
                        }).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Acts only when callbackName is "reAuth". A null or missing access_token shows the same
        // expiry dialog. The token steps below still run after that, and a JSONException they
        // throw is only printed, so nothing is resent.
        @Override
        public void onReAuthSuccess(JSONObject object, String callbackName) {
            AppLog.d("updateAccessPurview", "callbackName = " + callbackName);
            try {
                if ("reAuth".equals(callbackName)) {
                    if (object.isNull("access_token")) {
                        String message = AccountRepository.getInstance(context).getAccount().getRole().equals("par")
                                ? context.getString(R.string.auth_expired_par)
                                : context.getString(R.string.auth_expired);
                        new AlertDialog.Builder(callback instanceof Activity ? (Activity) callback : context).setCancelable(false).setMessage(message)
                                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                                    AccountRepository.getInstance(context).deleteAccounts();
                                    restartToMain();
                                }).show();
                    }
                    // New tokens go both to SchoolApp and, through saveTokens, to
                    // AccountRepository. The field is then set to whatever token the repository
                    // holds afterwards.
                    SchoolApp.getInstance().setAccessToken(object.optString("access_token"));
                    SchoolApp.getInstance().setPreauthToken(object.optString("preauth_token"));
                    accessToken = saveTokens(object);
                    // The "userinfo" call carries the token inside its body as well, so the body
                    // must be updated or the resend would repeat the expired token.
                    if ("userinfo".equals(apiName)) {
                        params.put("access_token", accessToken);
                    }
                    // Always resends as an enveloped Volley JSON POST on the queue chosen earlier,
                    // whatever requestMode the first attempt used.
                    sendPostJson(apiName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Keeps the callback for all results and takes the application context. No network work
     * happens until an entry method is called.
     */
    public ApiRequester(final ApiCallback callback) {
        this.callback = callback;
        context = SchoolApp.getInstance().getAppContext();
    }


    /**
     * 以 OkHttp 發出 JSON POST。
     */
    private void sendOkHttpPostJson(final String apiName) {
        JSONObject body = new JSONObject();
        try {
            // Example: params {"a":1} becomes
            // {"type":"request","version":"1.0","format":"json","name":"function_name","para":{"a":1}}.
            // With wrapping off, the params object itself is the body.
            if (wrapEnvelope) {
                // envelope enabled → wrap params into standard envelope
                body.put("type", "request");
                body.put("version", "1.0");
                body.put("format", "json");
                body.put("name", "function_name");
                body.put("para", params);
            } else {
                // envelope disabled → send params as body directly
                body = params;
            }
            AppLog.d("Common_WebApi","mUrl = " + url);
            // toString(4) pretty-prints with an indent of 4 for the log. A JSONException here
            // skips only the logging, because the body is already built.
            AppLog.d("Common_WebApi","params = " + params.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A new client per call, with 300-second connect, write and read timeouts. It does not use
        // requestQueue or the SSL stack built by selectQueueAndDispatch; that method only decides
        // when this code runs.
        OkHttpClient mClient = new OkHttpClient.Builder()
                .connectTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .build();

        RequestBody requestBody = RequestBody.create(body.toString(),MediaType.parse("application/json; charset=utf-8") );

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder.post(requestBody);
        builder.url(url);
        // The Bearer header is added only when a non-empty token was supplied.
        if (useAuth){
            builder.addHeader("Authorization","Bearer "+accessToken);
        }
        Call call = mClient.newCall(builder.build());

        // OkHttp runs these callbacks on its own background thread, so ApiCallback is called off
        // the main thread on this path.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppLog.d("Common_WebApi",apiName+" 取得失敗:"+e.getMessage());

                JSONObject error = new JSONObject();
                String msg = e.getMessage();
                // An exception message containing the expired-token marker starts a refresh, and
                // onFailure is not called. A null message would throw here.
                if (msg.indexOf("0x1600: 在db中找不到有效且未過期的 accessToken :") > 0) {
                    // ⚠️ accessToken 過期 → 重新驗證。
                    reAuthenticate();
                    return;
                }
                try {
                    // If the exception message is itself JSON it becomes the error object;
                    // otherwise the caller receives an empty {}.
                    error = new JSONObject(msg);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                callback.onFailure(error,apiName);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // OkHttp calls onResponse for any completed exchange, so error statuses are parsed
                // here too, and the body can be read only once.
                final String responseData = response.body().string();
                AppLog.d("Common_WebApi", apiName + " 成功取得");
                boolean parsed = false;
                try {
                    JSONArray data = new JSONArray();
                    JSONObject jsonExtra = new JSONObject();
                    // Example: with "JSONArray" an empty body becomes []. "JSONObject" wraps one
                    // object as [obj], and "String" gives [{"value": raw}].
                    if (resultType.equals("JSONArray")) {
                        String safResponse = responseData.isEmpty() ? new JSONArray().toString() : responseData;
                        data = new JSONArray(safResponse);
                    } else if (resultType.equals("JSONObject")) {
                        JSONObject tmpObj = new JSONObject(responseData);
                        data.put(tmpObj);
                    } else if (resultType.equals("String")) {
                        JSONObject tmpObj = new JSONObject();
                        tmpObj.put("value", responseData);
                        data.put(tmpObj);
                    } else {
                        // Envelope parse. {"result":{"list":[{"id":1}]}} gives data [{"id":1}] and
                        // extra {}. A result that has "extra" is passed whole as [result], with
                        // extra filled in. With no result or a null list, data is [result], for
                        // example [{}].
                        JSONObject responseObject = new JSONObject(responseData);
                        JSONObject jsonResult = responseObject.has("result")
                                ? responseObject.getJSONObject("result")
                                : new JSONObject();
                        jsonExtra = jsonResult.has("extra")
                                ? jsonResult.getJSONObject("extra")
                                : new JSONObject();
                        if(jsonResult.isNull("list")){
                            data = new JSONArray();
                            data.put(jsonResult);
                        }else if(jsonResult.has("extra")){
                            data = new JSONArray();
                            data.put(jsonResult);
                        }else{
                            data = jsonResult.getJSONArray("list");
                        }
                    }
                    // Set before the callback, so a JSONException thrown by onSuccess itself is
                    // not reported a second time as a parse failure.
                    parsed = true;
                    callback.onSuccess(data, apiName, jsonExtra);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (parsed) {
                        return;
                    }
                    JSONObject error = new JSONObject();
                    try {
                        error.put("message", context.getString(R.string.api_parser_error));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    callback.onFailure(error, apiName);
                }
            }
        });
    }
    /**
     * 發送 API 請求，依 {@link #requestMode} 選出定義於 {@link ApiRequester}
     * 的 8 個傳送方法其中之一：
     * <ul>
     *   <li>{@link #sendJsonObjectRequest}：送出 JSONObject，期待 JSON 物件回應。</li>
     *   <li>{@link #sendJsonArrayRequest}：期待伺服器回傳 JSON 陣列。</li>
     *   <li>{@link #sendJsonArrayRequestRaw}：帶 Authorization header 的 JSONArray 變體。</li>
     *   <li>{@link #sendIntRequest}：期待純數字回應。</li>
     *   <li>{@link #sendGetString}：GET 請求，回應字串含 result 結構。</li>
     *   <li>{@link #sendPostJson}：POST 帶 JSON 的 request body。</li>
     *   <li>{@link #sendPostForm}：POST 網頁表單（x-www-form-urlencoded）。</li>
     *   <li>{@link #sendOkHttpPostJson}：以 OkHttp 送出 JSON POST。</li>
     * </ul>
     */
    private void dispatch() {
        // There is no default branch: a mode not listed here sends no request and gives the caller
        // no callback.
        switch (requestMode) {
            case "volley_JSONObject":
                sendJsonObjectRequest(httpMethod);
                break;
            case "volley_JSONArray":
                sendJsonArrayRequest(httpMethod);
                break;
            case "volley_JSON":
                sendJsonArrayRequestRaw(httpMethod);
                break;
            case "volley_Int":
                sendIntRequest(httpMethod);
                break;
            case "volley_get_string":
                sendGetString(apiName);
                break;
            case "volley_post_json":
                sendPostJson(apiName);
                break;
            case "volley_post_string":
                sendPostForm(apiName, formParams);
                break;
            case "OkhttpPostJson":
                sendOkHttpPostJson(apiName);
                break;
        }
    }

    /**
     * 下載某一把憑證（byte 流後寫到本端 cert 目錄）。
     * 失敗時最多重試 3 次；超過就回報失敗。
     */
    private void downloadCert(final CertItem certItem, final int i) {
        // Every attempt after the first for the same certificate waits 3 seconds on the calling
        // thread before continuing.
        if(certRetryCounts[i] > 0) {
            AppLog.d("Common_WebApi","下載憑證睡三秒");
            try {
                Thread.sleep(3000); // 每次重試前先暫停
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        AppLog.d("Common_WebApi","下載憑證");
        // The counter is raised before the check. Example: calls 1 to 3 for an index proceed, and
        // the fourth reports the failure through onFailure without downloading.
        certRetryCounts[i]++;
        if(certRetryCounts[i] > 3){
            JSONObject error = new JSONObject();
            try {
                AppLog.d("Common_WebApi","憑證下載失敗");
                error.put("message","憑證異常2");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onFailure(error,apiName);
            return;
        }
        //開新Thread下載憑證
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //組出憑證的下載網址
                    String certUrl = SchoolApp.getInstance().getCertBaseUrl().concat(certItem.getFilePath());
                    URL url = new URL(certUrl);
                    //建立一個連線
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    //取得憑證的 stream
                    InputStream in = conn.getInputStream();
                    //取得輸出路徑
                    File dir = context.getExternalFilesDir("cert/");
                    // External files dir "cert/", or the internal files dir when it is
                    // unavailable. selectQueueAndDispatch, fillErrorMessage and createSslStack
                    // repeat this rule, so all four must stay in step or the files will not be
                    // found.
                    if (dir == null || !dir.exists()) {
                        dir = context.getFilesDir();
                    }
                    String path = dir.getPath();
                    //儲存憑證
                    FilePicker.saveFile(path,certItem.getFilePath().substring(certItem.getFilePath().indexOf("/")),in);
                    // Several download threads raise this count, so it is synchronized on the
                    // requester. Only the thread that brings it up to certTotal goes on to
                    // dispatch.
                    synchronized (ApiRequester.this) {
                        certReadyCount++;
                        if (certReadyCount < certTotal) {
                            return;
                        }
                    }
                    // Re-entering selectQueueAndDispatch finds every file on disk and builds the
                    // queue. The queue is built and the request added on this background thread.
                    selectQueueAndDispatch();
                }catch(Exception e){
                    e.printStackTrace();
                    // A failed download also re-enters selectQueueAndDispatch, which starts
                    // downloadCert again for each file still missing.
                    selectQueueAndDispatch();
                    return;
                }
            }
        }).start();
    }

    /** 下載憑證清單設定檔，逐行存入 CertCache。 */
    private void downloadCertConfig(final String domain) {

        // Retries wait 3 seconds on the calling thread. The fourth call gives up and reports the
        // failure instead of downloading.
        if(settingsRetries > 0) {
            AppLog.d("Common_WebApi","下載設定睡三秒");
            try {
                Thread.sleep(3000); // 每次重試前先暫停
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        settingsRetries++;
        //連續3次失敗後 結束
        if(settingsRetries > 3){
            JSONObject error = new JSONObject();
            try {
                AppLog.d("Common_WebApi","憑證設定檔下載失敗");
                error.put("message","憑證異常1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onFailure(error,apiName);
            return;
        }
        AppLog.d("Common_WebApi","下載設定黨");
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        //把資料輪巡一次 才能知道要下載哪張憑證。
                        try {
                            // The list comes from a fixed HTTPS location that does not depend on
                            // the request URL.
                            URL url = new URL("https://cert.vendor.example/allcerts.txt");
                            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                            InputStream in = conn.getInputStream();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                            String mLine = null;
                            // Each line is passed to CertCache.save together with the domain that
                            // triggered the download.
                            while ((mLine = reader.readLine()) != null) {
                                //儲存每一行設定
                                CertCache.getInstance(context).save(mLine,domain);
                            }
                            AppLog.d("Common_WebApi","下載設定黨完成");
                            // Re-entering selectQueueAndDispatch finds the domain's items. If none
                            // match, another config download starts, until the retry limit is
                            // reached.
                            selectQueueAndDispatch();
                        }catch(Exception e){
                            e.printStackTrace();
                            selectQueueAndDispatch();
                            return;
                        }
                    }
                }
        ).start();
    }

    /**
     * Starts a token refresh through OauthRequester, built with this requester. The request that
     * failed is not reported to callback from here.
     */
    private void reAuthenticate() {
        OauthRequester oauthRequester = new OauthRequester(this);
        oauthRequester.refreshAccessToken();
    }

    /** 回應解析為 JSONArray 的 JsonRequest。 */
    public class JsonArrayResponseRequest<T> extends JsonRequest<JSONArray> {
        /**
         * The JSON body is serialized to a string; a null jsonRequest sends no body.
         */
        public JsonArrayResponseRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
            super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
        }

        /**
         * Decodes the bytes with the charset from the response headers and parses them as an
         * array. Bad encoding or JSON becomes a ParseError, which Volley delivers to the error
         * listener.
         */
        @Override
        protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
            try {
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }
    }

    /** 回應解析為整數的 JsonRequest。 */
    public class IntResponseRequest<T> extends JsonRequest<Integer> {
        /**
         * Same body handling as JsonArrayResponseRequest, but the reply is read as a plain
         * integer.
         */
        public IntResponseRequest(int method, String url, JSONObject jsonRequest, Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
            super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
        }

        @Override
        protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
            try {
                return Response.success(Integer.parseInt(new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers))), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
        }
    }

    /** 供同套件的 Request 子類別讀取 accessToken。 */
    static String getAccessToken(ApiRequester requester) {
        return requester.accessToken;
    }

    /** 供同套件的 Request 子類別判斷是否帶 Authorization。 */
    static boolean isUseAuth(ApiRequester requester) {
        return requester.useAuth;
    }

    /**
     * Sets only formParams, url and apiName. The form path sends no Authorization header and
     * leaves params and accessToken as earlier calls left them.
     */
    protected void postForm(String callbackName,String baseUrl,String path,Map<String,String> params) {
        formParams = params;
        this.url = baseUrl+path;
        this.apiName = callbackName;
        /**
         * 流程：
         * 1. selectQueueAndDispatch：決定用哪一條網路路徑（HTTP 或 HTTPS）。
         * 2. 在 HTTPS 路徑上，憑證佇列必須齊備；若缺就先呼叫
         *    downloadCertConfig（取得設定檔）＋ downloadCert（取得各 .crt）。
         * 3. 取得憑證後 createSslStack 產生 SSL 工廠，dispatch 依 requestMode 選方法。
         */
        requestMode = "volley_post_string";
        // The HTTPS route may finish asynchronously on a download thread, so this call can return
        // before the request is queued.
        selectQueueAndDispatch();
    }

    /**
     * 選對佇列與傳送路徑的決策函式。
     * <ol>
     *   <li>解析 domain，決定使用 HTTP 還是 HTTPS 佇列。</li>
     *   <li>HTTP：直接使用共用的 "http" 佇列（不需憑證）。</li>
     *   <li>HTTPS：從 {@link CertCache} 取出該 domain 的憑證群；
     *       若為空就先啟動 {@link #downloadCertConfig}；缺少的憑證逐一
     *       {@link #downloadCert}，{@code certReadyCount >= certTotal} 時建 SSL 工廠並註冊到快取、呼叫 {@link #dispatch()}。</li>
     * </ol>
     */
    private void selectQueueAndDispatch() {
        String domainName = url.replace("https://", "");
        String domain = domainName.substring(0, domainName.indexOf("/"));
        if (domainName.startsWith("http://")) {
            // API爲未加密連線 則用原來的mRequestQueue
            if (SchoolApp.getInstance().getRequestQueues().containsKey("http")) {
                /**用預先設定好的requestQueue，避免每次requestQueue都要重新建立（重要）*/
                requestQueue = SchoolApp.getInstance().getRequestQueues().get("http");
                dispatch();
            } else {
                requestQueue = Volley.newRequestQueue(context);
                SchoolApp.getInstance().getRequestQueues().put("http", requestQueue);
                dispatch();
            }
        } else {
            // API爲https連線或是 GateWay，則加入自訂義的ssf設定檔
            if (SchoolApp.getInstance().getRequestQueues().containsKey(domain)) {
                /**用預先設定好的requestQueue，避免每次requestQueue都要重新建立（重要）*/
                AppLog.d("Common_WebApi","有設定好的mRequestQueue");
                requestQueue = SchoolApp.getInstance().getRequestQueues().get(domain);
                dispatch();
            } else {
                AppLog.d("Common_WebApi","沒有設定好的mRequestQueue");
                List<CertItem> caList = CertCache.getInstance(context).findByDomain(domain);
                // An empty list starts the config download, which calls this method again once the
                // list is saved.
                if(caList.size()<1){
                    AppLog.d("Common_WebApi","沒有設定黨");
                    downloadCertConfig(domain);
                }else{
                    AppLog.d("Common_WebApi","有設定黨");
                    // Counters are reset for this pass, with one retry slot per certificate in
                    // list order.
                    certRetryCounts = new int[caList.size()];
                    certReadyCount = 0;
                    certTotal = caList.size();
                    for (int i = 0; i < caList.size(); i++) {
                        CertItem certItem = caList.get(i);
                        File dir = context.getExternalFilesDir("cert/");
                        if (dir == null || !dir.exists()) {
                            dir = context.getFilesDir();
                        }
                        String path = dir.getPath();
                        File file = new File(path, certItem.getFilePath().substring(certItem.getFilePath().indexOf("/")));
                        if (file.exists()) {
                            certReadyCount++;
                            AppLog.d("Common_WebApi","ca存在");
                        } else {
                            AppLog.d("Common_WebApi","ca不存在");
                            // downloadCert starts its own thread, so this loop does not wait for
                            // the file.
                            downloadCert(certItem,i);
                        }
                    }
                    // 就緒的憑證數達到門檻，建立佇列並送出
                    if(certReadyCount >= certTotal){
                        HurlStack sslStack = createSslStack(caList);
                        // A null stack means a certificate was rejected or the build failed. No
                        // queue is cached and no request is sent from here.
                        if (sslStack != null) {
                            requestQueue = Volley.newRequestQueue(context, sslStack);
                            SchoolApp.getInstance().getRequestQueues().put(domain, requestQueue);
                            dispatch();
                        }
                    }
                }
            }
        }
    }

    /**
     * 把 Volley 的 {@link VolleyError} 分類轉成使用者可讀的中文訊息，並在 timeout 時
     * 啟動 {@link ApiTimeoutService} 背景重派：
     * <ul>
     *   <li>TimeoutError → 回復 api_timeout；特定差勤系統主機改成資安政策提示訊息。</li>
     *   <li>NoConnectionError → 回復 api_no_connection2；若為 SSL 握手失敗，
     *       刪除本端憑證、重新 selectQueueAndDispatch()。</li>
     *   <li>AuthFailureError / ServerError / NetworkError / ParseError 各自有對應訊息。</li>
     * </ul>
     */
    private JSONObject fillErrorMessage(JSONObject error, VolleyError e) {
        try {
            // On timeout, when SchoolApp's retry setting is above zero, ApiTimeoutService is
            // started with the URL and the params text. This happens in addition to the failure
            // passed to the caller.
            if (e instanceof TimeoutError) {
                if (SchoolApp.getInstance().getApiTimeoutRetry() > 0) {
                    Intent intent = new Intent(context, ApiTimeoutService.class);
                    intent.putExtra("url", url);
                    intent.putExtra("para", params.toString());
                    context.startService(intent);
                }
                error.put("message", context.getString(R.string.api_timeout));

                // For one configured target base URL, the message is replaced by a fixed
                // network-policy notice; a second variant follows in the no-connection branch.
                if (SchoolApp.getInstance().getTargetUrlBase().contains("attendance.county.example")) {
                    error.put("message", "為配合青山縣政府資訊科資安政策之要求，自111年8月15日起差勤系統限於青山縣TANet學術網路使用。\n若無法連線，請先確認您所使用的網路。(0)");
                }
            } else if (e instanceof NoConnectionError) {
                AppLog.d("Common_WebApi","這裡連線能力異常");
                error.put("message", context.getString(R.string.api_no_connection2));
                // A handshake failure is detected by the exception class name appearing in the
                // error text.
                if (e.toString().contains("SSLHandshakeException")) {
                    error.put("message", context.getString(R.string.api_cert_fail));
                    // Runs at most once per requester. It deletes the domain's certificate files
                    // and CertCache entries, drops the cached queue, then re-enters
                    // selectQueueAndDispatch to fetch everything again and resend. The caller
                    // still gets onFailure for this attempt.
                    if (certCleanPending) {
                        AppLog.d("Common_WebApi","clean la");
                        certCleanPending = false;
                        String domainName = url.replace("https://", "");
                        // Same domain cut as in selectQueueAndDispatch, so the same queue key and
                        // CertCache entries are found.
                        String domain = domainName.substring(0, domainName.indexOf("/"));

                        List<CertItem> caList = CertCache.getInstance(context).findByDomain(domain);
                        for (int i = 0; i < caList.size(); i++) {
                            CertItem certItem = caList.get(i);
                            File dir = context.getExternalFilesDir("cert/");
                            if (dir == null || !dir.exists()) {
                                dir = context.getFilesDir();
                            }
                            String path = dir.getPath();
                            File file = new File(path, certItem.getFilePath().substring(certItem.getFilePath().indexOf("/")));
                            file.delete();
                            CertCache.getInstance(context).delete(certItem);
                        }
                        SchoolApp.getInstance().getRequestQueues().remove(domain);
                        selectQueueAndDispatch();
                    }
                }
                if (SchoolApp.getInstance().getTargetUrlBase().contains("attendance.county.example")) {
                    error.put("message", "為配合青山縣政府資訊科資安政策之要求，自111年8月15日起差勤系統限於青山縣TANet學術網路使用。\n若無法連線，請先確認您所使用的網路。(1)");
                }
            } else if (e instanceof AuthFailureError) {
                error.put("message", context.getString(R.string.api_auth_fail));
            } else if (e instanceof ServerError) {
                error.put("message", context.getString(R.string.api_server_error));
            } else if (e instanceof NetworkError) {
                // Volley's NoConnectionError is a NetworkError subclass and is handled above, so
                // this branch covers the other network errors. An error type not listed here
                // leaves the object without a message.
                error.put("message", context.getString(R.string.api_network_error));
            } else if (e instanceof ParseError) {
                error.put("message", context.getString(R.string.api_parser_error));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return error;
    }

    /**
     * Expects a plain-integer reply. The retry policy allows 300 seconds with 1 retry and backoff
     * 1.0; Volley adds timeout times backoff on retry, so the second attempt waits 600 seconds.
     */
    private void sendIntRequest(int method) {
        try {
            AppLog.d("Common_WebApi","mUrl = " + url);
            AppLog.d("Common_WebApi","params = " + params.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        /**volley request init*/
        Request<Integer> request = new AuthIntRequest(this,method, url, params,
                response -> onSingleSuccess(response),
                error -> onSingleError(error));

        //提高超時後會Call兩次Request:5分鐘左右
        request.setRetryPolicy(
                new DefaultRetryPolicy(300*1000, 1, 1.0f));

        //設定不讓request執行緩存，確認拿到最新資料
        request.setShouldCache(false);

        /**將 Request 排入佇列中*/
        requestQueue.add(request);
    }

    /** 單筆成功回應處理：包成陣列後丟 callback。 */
    private void onSingleSuccess(final Object response) {
        // Example: an Integer reply 5 reaches the caller as [5] with an empty extra.
        try {
            AppLog.d("Common_WebApi", apiName + " 成功取得"+response);
            JSONArray data = new JSONArray();
            data.put(response);
            AppLog.d("Common_WebApi", apiName + " 成功取得"+data);
            callback.onSuccess(data, apiName, new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses AuthJsonArrayRequest with the params as body. Success goes through onRawArraySuccess,
     * and errors through the auth-aware onArrayError.
     */
    private void sendJsonArrayRequestRaw(int method) {
        try {
            AppLog.d("Common_WebApi","mUrl = " + url);
            AppLog.d("Common_WebApi","params = " + params.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request<JSONArray> request = new AuthJsonArrayRequest(this,method, url, params,
                response -> onRawArraySuccess(response),
                error -> onArrayError(error));

        //提高超時後會Call兩次Request:5分鐘左右
        request.setRetryPolicy(
                new DefaultRetryPolicy(300*1000, 1, 1.0f));

        //設定不讓request執行緩存，確認拿到最新資料
        request.setShouldCache(false);

        /**將 Request 排入佇列中*/
        requestQueue.add(request);
    }
    /** 單筆錯誤回應處理：中文化訊息或解析錯誤內容後丟 callback。 */
    private void onSingleError(VolleyError error) {
        // Builds the localized message first, so it remains when there is no server body or the
        // body is not JSON.
        AppLog.d("Common_WebApi",apiName+" 取得失敗:"+error.toString());
        JSONObject errorMsg = new JSONObject();
        errorMsg = fillErrorMessage(errorMsg,error);
        if (error.networkResponse != null){
            if(error.networkResponse.data != null){
                AppLog.d("Common_WebApi","error.networkResponse.data "+new String(error.networkResponse.data));
                // When the server body contains the auth-expired marker string, a refresh starts
                // and this failure is not passed to the caller.
                if (new String(error.networkResponse.data).indexOf(context.getString(R.string.scss_api_auth_expired_exception)) > 0) {
                    // ⚠️ 認證過期 → 重新驗證。
                    reAuthenticate();
                    return;
                }
                try {
                    // A JSON body replaces the localized message entirely. Example:
                    // {"message":"x"} reaches the caller as is, while a non-JSON body keeps the
                    // localized text.
                    errorMsg = new JSONObject(new String(error.networkResponse.data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                AppLog.d("Common_WebApi","error.networkResponse.data is null");
            }
        }else{
            AppLog.d("Common_WebApi","error.networkResponse is null");
        }
        callback.onFailure(errorMsg,apiName);
    }

    /** 原始回應成功：解析結果為 JSONArray 時才當成資料。 */
    private void onRawArraySuccess(final Object response) {
        try {
            AppLog.d("Common_WebApi", apiName + " 成功取得"+response);
            JSONArray data = new JSONArray();
            // The reply is re-tokenized from its string form. Only an array is passed through; an
            // object or scalar reaches the caller as [].
            Object json = new JSONTokener(response.toString()).nextValue();
            if(json instanceof JSONArray)
            {
                data = (JSONArray) json;
            }
            AppLog.d("Common_WebApi", apiName + " 成功取得"+data);
            callback.onSuccess(data, apiName, new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** 陣列型失敗回應：若錯誤訊息命中 auth_expired 字串則觸發 reAuthenticate。 */
    private void onArrayError(VolleyError error) {
        AppLog.d("Common_WebApi",apiName+" 取得失敗:"+error.toString());
        JSONObject errorMsg = new JSONObject();
        // Same order as onSingleError: localized message, then the auth-marker check, then a JSON
        // server body replaces the message.
        errorMsg = fillErrorMessage(errorMsg,error);
        if (error.networkResponse != null){
            if(error.networkResponse.data != null){
                AppLog.d("Common_WebApi","error.networkResponse.data "+new String(error.networkResponse.data));
                if (new String(error.networkResponse.data).indexOf(context.getString(R.string.scss_api_auth_expired_exception)) > 0) {
                    // ⚠️ 認證過期 → 重新驗證。
                    reAuthenticate();
                    return;
                }
                try {
                    errorMsg = new JSONObject(new String(error.networkResponse.data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                AppLog.d("Common_WebApi","error.networkResponse.data is null");
            }
        }else{
            AppLog.d("Common_WebApi","error.networkResponse is null");
        }
        callback.onFailure(errorMsg,apiName);
    }

    /**
     * Issues a JSON-array request with the token header. For GET, the params become one extra path
     * segment, and the body is always an empty array.
     */
    private void sendJsonArrayRequest(int method) {
        if(method==Request.Method.GET){
            Iterator<String> keys= params.keys();
            String tmp = "";
            while(keys.hasNext()){
                String key = keys.next();
                if(tmp.isEmpty()){
                    // Example: {"a":1,"b":"x"} builds "a=1,b=x", which is URL-encoded to
                    // "a%3D1%2Cb%3Dx" and appended as url + "/a%3D1%2Cb%3Dx". Pair order follows
                    // the JSONObject key order.
                    tmp = String.format("%s=%s",key,params.opt(key));
                }else{
                    tmp = String.format("%s,%s=%s",tmp,key,params.opt(key));
                }
            }
            if(!tmp.isEmpty()){
                try {
                    // The url field itself is rewritten, so running this again without resetting
                    // url appends a second segment.
                    url = String.format("%s/%s", url,URLEncoder.encode(tmp,"UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            AppLog.d("Common_WebApi","mUrl = " + url);
            AppLog.d("Common_WebApi","params = " + params.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonArrayRequest request = new JsonArrayRequest(method, url,new JSONArray(),
                response -> onArraySuccess(response),
                error -> onSimpleError(error)
        ){
            @Override
            public Map<String, String> getHeaders() {
                // Content-Type is set here because getHeaders replaces Volley's header map.
                Map<String, String> map = new HashMap<>();
                map.put("Content-Type", "application/json");
                if (useAuth) {
                    map.put("Authorization", "Bearer " + accessToken);
                    AppLog.d("Common_WebApi","token = [hidden]");
                }
                return map;
            }
        };

        //提高超時後會Call兩次Request:5分鐘左右
        request.setRetryPolicy(
                new DefaultRetryPolicy(300*1000, 1, 1.0f));

        //設定不讓request執行緩存，確認拿到最新資料
        request.setShouldCache(false);

        /**將 Request 排入佇列中*/
        requestQueue.add(request);
    }

    /**
     * The array reaches the caller unchanged, with an empty extra.
     */
    private void onArraySuccess(final JSONArray responseData) {
        try {
            AppLog.d("Common_WebApi",apiName+" 成功取得");
            callback.onSuccess(responseData, apiName, new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** 簡單失敗回應：中文化訊息後丟 callback（無 auth 檢查）。 */
    private void onSimpleError(VolleyError error) {
        // Used for plain array GETs: it only localizes the error, with no auth-marker check and no
        // server body.
        AppLog.d("Common_WebApi",apiName+" 取得失敗:"+error.toString());
        JSONObject errorMsg = new JSONObject();
        errorMsg = fillErrorMessage(errorMsg,error);
        callback.onFailure(errorMsg,apiName);
    }

    /**
     * Needs a non-null accessToken, since isEmpty is called on it. GET selects the array request,
     * and any other method sends params as a JSON object body.
     */
    protected void requestJsonResponse(String callbackName,String baseUrl,String path,JSONObject params,String accessToken,int method) {
        this.params = params;
        this.accessToken = accessToken;
        useAuth = !accessToken.isEmpty();
        this.url = baseUrl+path;
        this.apiName = callbackName;
        httpMethod = method;
        /**
         * 流程：
         * 1. selectQueueAndDispatch：決定用哪一條網路路徑（HTTP 或 HTTPS）。
         * 2. 在 HTTPS 路徑上，憑證佇列必須齊備；若缺就先呼叫
         *    downloadCertConfig（取得設定檔）＋ downloadCert（取得各 .crt）。
         * 3. 取得憑證後 createSslStack 產生 SSL 工廠，dispatch 依 requestMode 選方法。
         */
        if(method==Request.Method.GET){
            requestMode = "volley_JSONArray";
        }else{
            requestMode = "volley_JSONObject";
        }
        selectQueueAndDispatch();
    }

    /**
     * Sends params as the body with the given method. The reply object reaches the caller as a
     * one-element array.
     */
    private void sendJsonObjectRequest(int method) {
        try {
            AppLog.d("Common_WebApi","mUrl = " + url);
            AppLog.d("Common_WebApi","params = " + params.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //帶有Authorization Header
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(method, url, params,
                response -> onObjectSuccess(response),
                error -> onObjectError(error))
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<>();
                map.put("Content-Type", "application/json");
                if (useAuth) {
                    map.put("Authorization", "Bearer "+accessToken);
                    AppLog.d("Common_WebApi","token = [hidden]");
                }
                return map;
            }
        };

        //提高超時後會Call兩次Request:5分鐘左右
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(300*1000, 1, 1.0f));

        //設定不讓request執行緩存，確認拿到最新資料
        jsonObjectRequest.setShouldCache(false);

        /**將 Request 排入佇列中*/
        requestQueue.add(jsonObjectRequest);
    }

    /** GET 請求，回應字串含 result+list/extra 結構。 */
    private void sendGetString(final String apiName) {
        // The url already carries the query that getWithQuery built. The reply is parsed by
        // onStringResponse.
        AppLog.d("Common_WebApi", url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> onStringResponse(apiName, response),
                error -> onStringError(apiName, error))
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<>();
                map.put("Content-Type", "application/json");
                if (useAuth) {
                    map.put("Authorization", "Bearer " + accessToken);
                    AppLog.d("Common_WebApi","token = [hidden]");
                }
                return map;
            }
        };

        //提高超時後會Call兩次Request:5分鐘左右
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(300*1000, 1, 1.0f));

        //設定不讓request執行緩存，確認拿到最新資料
        stringRequest.setShouldCache(false);

        /**將 Request 排入佇列中*/
        requestQueue.add(stringRequest);
    }

    /** POST 網頁表單（x-www-form-urlencoded）。 */
    private void sendPostForm(final String apiName, final Map<String, String> formParams) {
        // Form POST without an Authorization header. Volley URL-encodes the map from getParams
        // into the body, and a null or empty map sends no body.
        AppLog.d("Common_WebApi", url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> onFormResponse(apiName, response),
                error -> onFormError(apiName, error))
        {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() {
                return formParams;
            }
        };

        //提高超時後會Call兩次Request:5分鐘左右
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(300*1000, 1, 1.0f));

        //設定不讓request執行緩存，確認拿到最新資料
        stringRequest.setShouldCache(false);

        /**將 Request 排入佇列中*/
        requestQueue.add(stringRequest);
    }

    /**
     * Passing "" turns useAuth off, so no Authorization header is sent.
     */
    protected void postJsonNoToken(String callbackName, String baseUrl, String path, JSONObject params) {
        postJsonWithToken(callbackName, baseUrl, path, params, "");
    }

    protected void postJsonWithToken(String callbackName, String baseUrl, String path, JSONObject params, String accessToken) {
        this.params = params;
        this.accessToken = accessToken;
        useAuth = !accessToken.isEmpty();
        this.url = baseUrl+path;
        this.apiName = callbackName;
        /**
         * 流程：
         * 1. selectQueueAndDispatch：決定用哪一條網路路徑（HTTP 或 HTTPS）。
         * 2. 在 HTTPS 路徑上，憑證佇列必須齊備；若缺就先呼叫
         *    downloadCertConfig（取得設定檔）＋ downloadCert（取得各 .crt）。
         * 3. 取得憑證後 createSslStack 產生 SSL 工廠，dispatch 依 requestMode 選方法。
         */
        requestMode = "volley_post_json";
        // Only here is an SQLiteException from the certificate lookup handled. The request then
        // goes out on the shared "http" queue, built with Volley's default stack. Other exceptions
        // are only printed.
        try{
            selectQueueAndDispatch();
        }catch(Exception e){
            e.printStackTrace();
            if(e instanceof SQLiteException){
                // API爲未加密連線 則用原來的mRequestQueue
                if (SchoolApp.getInstance().getRequestQueues().containsKey("http")) {
                    /**用預先設定好的requestQueue，避免每次requestQueue都要重新建立（重要）*/
                    requestQueue = SchoolApp.getInstance().getRequestQueues().get("http");
                    dispatch();
                } else {
                    requestQueue = Volley.newRequestQueue(context);
                    SchoolApp.getInstance().getRequestQueues().put("http", requestQueue);
                    dispatch();
                }
            }
        }
    }

    /**
     * 實際送出 JSON POST 請求。
     */
    private void sendPostJson(final String apiName) {
        // Always wraps params in the request envelope, unlike the OkHttp path.
        JSONObject body = new JSONObject();
        try {
            body.put("type", "request");
            body.put("version", "1.0");
            body.put("format", "json");
            body.put("name", "function_name");
            body.put("para", params);
            AppLog.d("Common_WebApi","mUrl = " + url);
            AppLog.d("Common_WebApi","params = " + params.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body,
                response-> onJsonResponse(apiName,response),
                error-> onJsonError(apiName,error))
        {
            @Override
            public Map<String, String> getHeaders() {
                // Only the token header is set; JsonObjectRequest supplies the JSON body content
                // type itself.
                Map<String, String> headers = new HashMap<>();
                if (useAuth) {
                    headers.put("Authorization", "Bearer " + accessToken);
                    AppLog.d("Common_WebApi","token = [hidden]");
                }
                return headers;
            }
        };

        //提高超時後會Call兩次Request:5分鐘左右
        request.setRetryPolicy(
                new DefaultRetryPolicy(300*1000, 1, 1.0f));

        //設定不讓request執行緩存，確認拿到最新資料
        request.setShouldCache(false);

        requestQueue.add(request);
    }

    /**
     * Wraps the reply object as [response] with an empty extra.
     */
    private void onObjectSuccess( final JSONObject response) {
        try {
            AppLog.d("Common_WebApi",apiName+" 成功取得");
            JSONArray data = new JSONArray();
            data.put(response);
            callback.onSuccess(data,apiName,new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** 物件型失敗回應：若命中 auth_expired 字串則觸發 reAuthenticate。 */
    private void onObjectError(VolleyError error) {
        // Same order as onSingleError, used by the volley_JSONObject mode.
        AppLog.d("Common_WebApi",apiName+" 取得失敗:"+error.toString());
        JSONObject errorMsg = new JSONObject();
        errorMsg = fillErrorMessage(errorMsg,error);
        if (error.networkResponse != null){
            if(error.networkResponse.data != null){
                AppLog.d("Common_WebApi","error.networkResponse.data "+new String(error.networkResponse.data));
                if (new String(error.networkResponse.data).indexOf(context.getString(R.string.scss_api_auth_expired_exception)) > 0) {
                    // ⚠️ 認證過期 → 重新驗證。
                    reAuthenticate();
                    return;
                }
                try {
                    errorMsg = new JSONObject(new String(error.networkResponse.data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                AppLog.d("Common_WebApi","error.networkResponse.data is null");
            }
        }else{
            AppLog.d("Common_WebApi","error.networkResponse is null");
        }
        callback.onFailure(errorMsg,apiName);
    }

    /** GET 字串請求的成功回應解析（有 result+list/extra 結構）。 */
    private void onStringResponse(final String apiName,final String responseData) {
        // Once the body parses as JSON, any later exception, including one thrown by the callback,
        // is only printed and the caller gets nothing more.
        AppLog.d("Common_WebApi",apiName+" 成功取得");
        boolean parsed = false;
        try {
            JSONObject responseObject = new JSONObject(responseData);
            parsed = true;
            JSONObject jsonResult = responseObject.optJSONObject("result");
            JSONArray data = null;
            JSONObject jsonExtra = null;
            // "getIP" passes the whole reply as extra with empty data. Otherwise
            // {"result":{"list":[...],"extra":{...}}} gives the list and the extra, with [] or {}
            // for a missing one. A missing result is reported as a parse error.
            if(apiName.equals("getIP")){
                callback.onSuccess(new JSONArray(),apiName,responseObject);
            }else if (jsonResult != null){
                if (jsonResult.has("list")){
                    data = jsonResult.getJSONArray("list");
                }else{
                    data = new JSONArray();
                }
                if (jsonResult.has("extra")){
                    jsonExtra = jsonResult.getJSONObject("extra");
                }else {
                    jsonExtra = new JSONObject();
                }
                callback.onSuccess(data,apiName,jsonExtra);
            }else{
                JSONObject errorMsg = new JSONObject();
                errorMsg.put("message",context.getString(R.string.api_parser_error));
                callback.onFailure(errorMsg,apiName);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            if (parsed) {
                return;
            }
            JSONObject errorMsg = new JSONObject();
            try {
                errorMsg.put("message", context.getString(R.string.api_parser_error));
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            callback.onFailure(errorMsg, apiName);
        }
    }

    /** GET 字串請求的失敗回應：以 INFO log level 記錄，再丟 callback。 */
    private void onStringError(String apiName,final VolleyError error) {
        // Localizes the error only, with no server-body or auth handling.
        AppLog.d("INFO", apiName + " 取得失敗:" + error.toString());
        JSONObject errorMsg = new JSONObject();
        errorMsg = fillErrorMessage(errorMsg,error);
        callback.onFailure(errorMsg,apiName);
    }

    /** JSON POST 的成功回應：解析 result 的 list/value/id/extra 後丟 callback。 */
    private void onJsonResponse(final String apiName, final JSONObject response) {
        try {
            AppLog.d("Common_WebApi", apiName + " 成功取得");
            AppLog.d("Common_WebApi", "response = " + response);
            // A reply without "result" throws here and is handled by the catch below, which passes
            // the whole reply through.
            JSONObject jsonResult = response.getJSONObject("result");
            // For "userinfo", a null list means the account check failed. A refresh is tried when
            // the stored account has a preauth token; otherwise account_verify_fail is reported.
            if ("userinfo".equals(apiName) && jsonResult.isNull("list")) {
                JSONObject errorMsg = new JSONObject();
                errorMsg.put("message", context.getString(R.string.account_verify_fail));
                AccountData account = AccountRepository.getInstance(context).getAccount();
                if (account != null && !"".equals(account.getPreauthToken())) {
                    reAuthenticate();
                    return;
                }
                callback.onFailure(errorMsg, apiName);
                return;
            }
            JSONArray data;
            if (jsonResult.has("list")) {
                data = jsonResult.getJSONArray("list");
            } else {
                data = new JSONArray();
            }
            // Scalar results are appended as one item. Example: result {"id":7} gives data
            // [{"id":7}], because putting a null value through opt("value") leaves the key out.
            if (jsonResult.has("value") || jsonResult.has("id")) {
                JSONObject item = new JSONObject();
                item.put("value", jsonResult.opt("value"));
                item.put("id", jsonResult.opt("id"));
                data.put(item);
            }
            JSONObject jsonExtra = jsonResult.has("extra") ? jsonResult.getJSONObject("extra") : new JSONObject();
            callback.onSuccess(data, apiName, jsonExtra);
        } catch (JSONException e) {
            e.printStackTrace();
            // 沒有 result 結構時，直接把原回應包成陣列
            try {
                JSONArray data = new JSONArray();
                data.put(response);
                callback.onSuccess(data, apiName, new JSONObject());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /** JSON POST 的失敗回應：若命中 auth_expired 字串則觸發 reAuthenticate。 */
    private void onJsonError(final String apiName, VolleyError error) {
        AppLog.d("Common_WebApi", apiName + " 取得失敗:" + error.toString());
        JSONObject errorMsg = new JSONObject();
        // The server-body parse sits in the same try. A non-JSON body stops before the assignment,
        // so the localized message is kept.
        try {
            errorMsg = fillErrorMessage(errorMsg, error);
            if (error.networkResponse != null) {
                if (error.networkResponse.data != null) {
                    AppLog.d("Common_WebApi", "error.networkResponse.data " + new String(error.networkResponse.data));
                    if (new String(error.networkResponse.data).indexOf(context.getString(R.string.scss_api_auth_expired_exception)) > 0) {
                        // ⚠️ 認證過期 → 重新驗證。
                        reAuthenticate();
                        return;
                    }
                    errorMsg = new JSONObject(new String(error.networkResponse.data));
                } else {
                    AppLog.d("Common_WebApi", "error.networkResponse.data is null");
                }
            } else {
                AppLog.d("Common_WebApi", "error.networkResponse is null");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onFailure(errorMsg, apiName);
    }

    /** 表單 POST 的成功回應：原字串放在 secret 欄位。 */
    private void onFormResponse(final String apiName, final String responseData) {
        // The raw reply string reaches the caller as [{"secret": raw}].
        AppLog.d("Common_WebApi", apiName + " 成功取得");
        try {
            JSONObject item = new JSONObject();
            item.put("secret", responseData);
            JSONArray data = new JSONArray();
            data.put(item);
            callback.onSuccess(data, apiName, new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** 表單 POST 的失敗回應：以 INFO log level 記錄，再丟 callback。 */
    private void onFormError(final String apiName, final VolleyError error) {
        // Localizes the error only, with no server-body or auth handling.
        AppLog.d("INFO", apiName + " 取得失敗:" + error.toString());
        JSONObject errorMsg = new JSONObject();
        errorMsg = fillErrorMessage(errorMsg, error);
        callback.onFailure(errorMsg, apiName);
    }

    /** 儲存新的 token，回傳帳號目前的 accessToken。 */
    private String saveTokens(JSONObject object) throws JSONException {
        // getString throws when either token key is missing, which aborts the resend in
        // onReAuthSuccess. The returned token is what the repository holds after the update.
        AccountRepository.getInstance(context).updateAccountNames(object.getString("access_token"), object.getString("preauth_token"));
        return AccountRepository.getInstance(context).getAccount().getAccessToken();
    }

    /**
     * Lets the caller choose any dispatch key directly, including the modes with no other entry
     * method.
     */
    protected void requestWithMode(String callbackName,String baseUrl,String path,JSONObject params,String accessToken,int method,String mode) {
        this.params = params;
        this.accessToken = accessToken;
        useAuth = !accessToken.isEmpty();
        this.url = baseUrl+path;
        this.apiName = callbackName;
        httpMethod = method;
        requestMode = mode;
        selectQueueAndDispatch();
    }

    protected void getWithQueryNoToken(String callbackName, String baseUrl, String path, JSONObject params) {
        getWithQuery(callbackName, baseUrl, path, params, "");
    }

    /**
     * The params field is not set here; only url, the token and the mode change.
     */
    protected void getWithQuery(String callbackName, String baseUrl, String path, JSONObject params, String accessToken) {
        this.accessToken = accessToken;
        useAuth = !accessToken.isEmpty();
        this.url = String.format("%s%s?", baseUrl, path);
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            this.url = String.format("%s%s=%s&", this.url, key, params.opt(key));
        }
        this.apiName = callbackName;
        requestMode = "volley_get_string";
        selectQueueAndDispatch();
    }

    /**
     * resultType and wrapEnvelope are stored for sendOkHttpPostJson, which reads them when it
     * runs.
     */
    protected void postJsonOkHttp(String callbackName, String baseUrl, String path, JSONObject params, String accessToken, String resultType, boolean wrapEnvelope) {
        this.params = params;
        this.accessToken = accessToken;
        useAuth = !accessToken.isEmpty();
        this.url = baseUrl+path;
        this.apiName = callbackName;
        requestMode = "OkhttpPostJson";
        this.resultType = resultType;
        this.wrapEnvelope = wrapEnvelope;
        selectQueueAndDispatch();
    }

    /**
     * 建立自訂的 SSLSocketFactory：
     * <ol>
     *   <li>每張憑證寫進 BKS 格式的 KeyStore。</li>
     *   <li>針對每張憑證計算 MD5，比對 CertItem.getMd5()，不符就不建立。</li>
     *   <li>組成 TrustManagerFactory → SSLContext → HurlStack。</li>
     * </ol>
     */
    private HurlStack createSslStack(List<CertItem> caList) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance("BKS");
            // Loading with a null stream creates an empty in-memory BKS store, the Bouncy Castle
            // format available on Android.
            keyStore.load(null, null); // 初始化空的 KeyStore
            for (int i = 0; i < caList.size(); i++) {
                CertItem certItem = caList.get(i);
                File dir = context.getExternalFilesDir("cert/");
                if (dir == null || !dir.exists()) {
                    dir = context.getFilesDir();
                }
                String path = dir.getPath();
                // The file name is cut the same way as in downloadCert, so the saved files are
                // found again here.
                File file = new File(path, certItem.getFilePath().substring(certItem.getFilePath().indexOf("/")));
                InputStream caInput = new FileInputStream(file.getAbsolutePath());
                try {
                    Certificate ca = cf.generateCertificate(caInput);
                    byte[] data = ca.getEncoded();
                    String md5 = md5Hex(data);
                    // The MD5 of the certificate's DER encoding, as lowercase hex from md5Hex, is
                    // compared case-sensitively with the stored value. A match is added under
                    // alias "av-ca" plus its list index.
                    if (md5.equals(certItem.getMd5())) {
                        String alias = "av-ca" + i;
                        keyStore.setCertificateEntry(alias, ca);
                    }else {
                        // For one particular domain, a mismatch goes through fillErrorMessage's
                        // handshake branch, which clears the certificates and retries once. The
                        // message it builds is discarded, so the caller gets no failure from here.
                        if("portal.city.example".equals(certItem.getDomain())){
                            fillErrorMessage(new JSONObject(),new NoConnectionError(new SSLHandshakeException("")));
                            return null;
                        }else{
                            JSONObject error = new JSONObject();
                            try {
                                AppLog.d("Common_WebApi","憑證MD5認證失敗");
                                error.put("message","憑證異常3");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callback.onFailure(error,apiName);
                            return null;
                        }
                    }
                } catch (Exception e) {
                    // A file that fails to parse is printed and skipped, and the stack is still
                    // built from the remaining certificates.
                    e.printStackTrace();
                } finally {
                    // The stream is closed even when the certificate is rejected and the method
                    // returns null.
                    caInput.close();
                }
            }

            // The trust managers come only from this keystore, so a server's chain must lead to
            // one of these certificates for the handshake to pass.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            // A null URL rewriter is passed, and every connection uses the custom socket factory.
            return new HurlStack(null, sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure yields null, and selectQueueAndDispatch then sends nothing.
        return null;
    }

    /** 用 MessageDigest.MD5 對輸入的位元組算出十六進位 digest 字串。 */
    public String md5Hex(byte[] bytes) {
        // Each digest byte becomes two lowercase hex digits. Example: 0x0A gives "a", padded to
        // "0a", so the 16 digest bytes form a 32-character string. If MD5 is unavailable, the
        // result is an empty string.
        StringBuilder builder = new StringBuilder();
        try {
            MessageDigest MD5 = MessageDigest.getInstance("MD5");
            MD5.update(bytes);
            byte[] buffer = MD5.digest();
            for (int i = 0; i < buffer.length; i++) {
                String tmp = Integer.toHexString(buffer[i] & 0xFF);
                if (tmp.length() == 1) {
                    builder.append("0");
                }
                builder.append(tmp);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /** accessToken 過期時清除 Activity 堆疊並重啟主頁面。 */
    public void restartToMain() {
        // NEW_TASK is required to start an activity from the application context. Combined with
        // CLEAR_TASK, it empties the existing task, so MainActivity becomes its only activity.
        Intent restartIntent = new Intent(context,MainActivity.class);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(restartIntent);
    }
}
