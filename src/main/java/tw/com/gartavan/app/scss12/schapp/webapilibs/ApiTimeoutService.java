/*
 * A started service that reads the url and para extras, builds the request envelope, and posts it
 * on a worker thread, attempting again after each failure until the retry count runs out. It stops
 * itself with its own start id when the attempts end. A missing extra stops it right away.
 */
package tw.com.gartavan.app.scss12.schapp.webapilibs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppLog;
import app.core.SchoolApp;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Background re-dispatch of a JSON POST that timed out in ApiRequester ("url" and "para" extras):
 * the same request envelope is sent again, with the current access token, up to
 * SchoolApp.getApiTimeoutRetry() times or until the server answers 2xx. The screen that made the
 * call has already shown its timeout message; nothing is reported back to it.
 */
public class ApiTimeoutService extends Service {
    private static final String TAG = "ApiTimeoutService";
    /**
     * The content type sent with every body.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only: the service cannot be bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent or a missing extra means there is nothing to send, so the start ends at
        // once.
        final String url = intent == null ? null : intent.getStringExtra("url");
        final String para = intent == null ? null : intent.getStringExtra("para");
        if (url == null || para == null) {
            // stopSelf with this start id stops the service only if no newer start has arrived, so
            // requests that overlap each finish.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Both values are read once, before the thread starts, so every attempt uses the same
        // retry count and token.
        final int retries = SchoolApp.getInstance().getApiTimeoutRetry();
        final String accessToken = SchoolApp.getInstance().getAccessToken();
        // Network calls may not run on the main thread, where onStartCommand is called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                resend(url, para, accessToken, retries);
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void resend(String url, String para, String accessToken, int retries) {
        String body;
        try {
            // Only para varies; it is parsed so that it is nested as a JSON object rather than as
            // a quoted string. Invalid para is logged and nothing is sent.
            body = new JSONObject()
                    .put("type", "request")
                    .put("version", "1.0")
                    .put("format", "json")
                    .put("name", "function_name")
                    .put("para", new JSONObject(para))
                    .toString();
        } catch (JSONException e) {
            AppLog.error(TAG, "para is not JSON", e);
            return;
        }
        OkHttpClient client = new OkHttpClient();
        // A retry count of zero or less sends nothing; the attempts follow each other with no
        // pause.
        for (int attempt = 1; attempt <= retries; attempt++) {
            Request.Builder request = new Request.Builder().url(url).post(RequestBody.create(JSON, body));
            if (accessToken != null && !accessToken.isEmpty()) {
                // The header is added only when a non-empty token exists; otherwise the request
                // goes out without authorization.
                request.header("Authorization", "Bearer " + accessToken);
            }
            // try-with-resources closes each response so its connection is released before the
            // next attempt.
            try (Response response = client.newCall(request.build()).execute()) {
                AppLog.log(TAG, "attempt " + attempt + " " + url + " -> " + response.code());
                // Only a 2xx ends the loop early; any other status, and any exception below, uses
                // up one attempt.
                if (response.isSuccessful()) {
                    return;
                }
            } catch (Exception e) {
                AppLog.log(TAG, "attempt " + attempt + " " + url + " failed: " + e);
            }
        }
    }
}
