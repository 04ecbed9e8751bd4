/*
 * Uploads one picked file or bitmap as a multipart POST with a JSON envelope, reports upload
 * percent, and passes the server reply to the ApiCallback, which must also be the Activity.
 * uploadFile and uploadBitmap copy their arguments into shared fields, then postFile reads those
 * fields, prepares the file and sends the request synchronously, so both must run off the main
 * thread. A reply whose message contains the auth-expired text starts a token refresh through
 * OauthRequester. Its reply arrives in reAuthCallback, which stores the new tokens and replays the
 * same upload from the saved fields on a new thread. A failed refresh shows a dialog whose confirm
 * button deletes the accounts and restarts MainActivity.
 */
package app.callback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.data.AccountRepository;

import app.core.AppLog;
import app.core.SchoolApp;

import app.util.DateTools;

import files.FilePicker;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

import okio.ForwardingSink;
import okio.Okio;

public class FileUploader {
    /**
     * Same object as apiCallback; it supplies the UI thread, string resources, dialogs and the
     * Context for the account store and OauthRequester.
     */
    final Activity activity;
    private final ApiCallback apiCallback;
    /**
     * Per-upload state written by uploadFile and uploadBitmap and read by postFile and by the
     * re-auth replay; overlapping uploads on one instance would overwrite each other's values.
     */
    String filePath, accessToken, apiName, baseUrl, path;
    ProgressListener progressListener;
    Bitmap bitmap;
    JSONObject params;
    boolean useBitmap;

    /**
     * The callback is cast to Activity, so passing anything that is not an Activity throws
     * ClassCastException here.
     */
    public FileUploader(ApiCallback apiCallback) {
        this.apiCallback = apiCallback;
        this.activity = (Activity) apiCallback;
    }

    /**
     * Handed to OauthRequester by its FileUploader constructor; both methods receive the name
     * given to sendRequest, which is "reAuth" for refreshAccessToken.
     */
    ReAuthCallback reAuthCallback = new ReAuthCallback() {
        @Override
        public void onReAuthSuccess(JSONObject para, String callbackName) {
            // para carries the new tokens, so only the callback name is logged
            AppLog.verbose("Common_upload", "callbackName" + " = " + callbackName);
            try {
                // Only the reAuth refresh is handled; any other callback name is ignored.
                if ("reAuth".equals(callbackName)) {
                    // isNull is true when the token is absent or null, for example when the
                    // refresh reply was not JSON and arrived as an empty object. show returns at
                    // once, so the code below still runs; with the key absent, saveTokens throws
                    // and the catch ends the method without a retry.
                    if (para.isNull("access_token")) {
                        String auth_expired_message = AccountRepository.getInstance(activity).getAccount().getRole().equals("par") ? activity.getString(R.string.auth_expired_par) : activity.getString(R.string.auth_expired);
                        new AlertDialog.Builder(activity).setCancelable(false).setMessage(auth_expired_message).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AccountRepository.getInstance(activity).deleteAccounts();
                                openMainActivity();
                            }
                        }).show();
                    }

                    // The app-wide tokens are updated first, then saveTokens persists them to the
                    // account and returns the access token the replay will send.
                    SchoolApp.getInstance().setAccessToken(para.optString("access_token"));
                    SchoolApp.getInstance().setPreauthToken(para.optString("preauth_token"));
                    accessToken = saveTokens(para);
                    // Volley delivers this reply on the main thread and postFile blocks on the
                    // network, so the replay needs its own thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // useBitmap picks which upload to replay, using the arguments stored
                            // by the call that met the expired token.
                            if (useBitmap)
                                uploadBitmap(apiName, baseUrl, path, params, accessToken, bitmap, progressListener);
                            else
                                uploadFile(apiName, baseUrl, path, params, accessToken, filePath, progressListener);
                        }
                    }).start();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAuthExpired(JSONObject para, String callbackName) {
            // Called by OauthRequester for any Volley error during the refresh, not only a
            // rejected token.
            AppLog.verbose("updateAccessPurview", "callbackName" + " = " + callbackName);
            String auth_expired_message;
            try {
                // Accounts whose role is "par" get the auth_expired_par message. Confirming calls
                // deleteAccounts and restarts MainActivity; an exception, such as a failed account
                // lookup, is printed and no dialog appears.
                auth_expired_message = AccountRepository.getInstance(activity).getAccount().getRole().equals("par") ? activity.getString(R.string.auth_expired_par) : activity.getString(R.string.auth_expired);
                new AlertDialog.Builder(activity).setCancelable(false).setMessage(auth_expired_message).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AccountRepository.getInstance(activity).deleteAccounts();
                        openMainActivity();
                    }
                }).show();
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    };

    /**
     * Receives upload progress as a percent of the request body's content length.
     */
    public interface ProgressListener {
        public void onProgress(int progress);
    }

    private void reauthenticate() {
        // refreshAccessToken returns once the request is queued; the outcome arrives later in
        // reAuthCallback.
        OauthRequester requester = new OauthRequester(this);
        requester.refreshAccessToken();
    }

    private String postFile(String json) {
        // baseUrl and path are joined as they are, so one of them must carry the separating slash.
        String targetUrl = baseUrl + path;
        // 50 * 6 gives 300 seconds each for connect, write and read.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(50 * 6, TimeUnit.SECONDS).writeTimeout(50 * 6,
                TimeUnit.SECONDS).readTimeout(50 * 6, TimeUnit.SECONDS).build();
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("json", json);
        // filePath is overwritten with the file actually sent: the bitmap saved as a timestamped
        // PNG, or whatever compressIfLarge returns for a picked file.
        if (useBitmap)
            filePath = ImageTools.saveBitmap(activity, bitmap, "照片_" + DateTools.currentTimestamp(17) + ".png");
        else
            filePath = ImageTools.compressIfLarge(activity, filePath, apiName);
        File file = new File(filePath);
        // The part's MIME type is taken from the file through FilePicker; the envelope travels
        // beside it in the "json" part.
        builder.addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse(FilePicker.getMimeTypeFromFile(file))));
        MultipartBody multipartBody = builder.build();

        // Wraps the multipart body so byte counts reach the caller's listener; the null check lets
        // an upload run without a listener.
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(multipartBody, new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                if (FileUploader.this.progressListener != null)
                    FileUploader.this.progressListener.onProgress(progress);
            }
        });
        // Sends the token stored by the upload method, which after a refresh is the one saveTokens
        // returned.
        Request request = new Request.Builder().url(targetUrl).addHeader("Authorization", "Bearer " + accessToken).post(progressRequestBody).build();
        try {

            // Returns the response body as a string; a non-JSON body makes the callers' JSON parse
            // throw, which they report as a failure.
            return client.newCall(request).execute().body().string();
        } catch (Exception e) {
            // Network and I/O errors become a reply such as {"message":"timeout"}; having no
            // "success" status, it takes the callers' failure branch, or starts a refresh if the
            // message contains the auth-expired text.
            e.printStackTrace();
            JSONObject result = new JSONObject();
            try {
                result.put("message", e.getMessage());
            } catch (JSONException je) {
                je.printStackTrace();
            }

            return String.valueOf(result);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
// 將access_token 以及preauth_token存入帳號資料
///////////////////////////////////////////////////////////////////////////
    private String saveTokens(JSONObject tokens) throws JSONException {

        // getString throws JSONException when either token key is absent, so nothing is stored
        // then; the return value is read back from the repository after the update.
        AccountRepository.getInstance(activity).updateAccountNames(tokens.getString("access_token"), tokens.getString("preauth_token"));
        return AccountRepository.getInstance(activity).getAccount().getAccessToken();
    }

    /**
     * Forwards content type and length to the multipart body and counts bytes as they are written.
     */
    class ProgressRequestBody extends RequestBody {
        protected RequestBody delegate;
        protected ProgressListener listener;
        protected CountingSink countingSink;

        public ProgressRequestBody(RequestBody delegate, ProgressListener listener) {
            this.delegate = delegate;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() {
            // -1 stands for an unknown length, the usual OkHttp value when a body cannot compute
            // its size.
            long result = -1;
            try {
                result = delegate.contentLength();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void writeTo(okio.BufferedSink sink) throws IOException {
            // The counter sits between the real sink and a new buffer; flush pushes the bytes
            // still held in that buffer through the counter, and without it the tail of the body
            // would neither be written nor counted.
            countingSink = new CountingSink(sink);
            sink = Okio.buffer(countingSink);
            delegate.writeTo(sink);
            sink.flush();
        }

        protected final class CountingSink extends ForwardingSink {
            private long bytesWritten = 0;

            public CountingSink(okio.Sink delegate) {
                super(delegate);
            }

            @Override
            public void write(okio.Buffer source, long byteCount) throws IOException {
                // Progress is reported after each chunk, e.g. 250,000 of 1,000,000 bytes gives
                // 250,000 * 100 / 1,000,000 = 25.
                super.write(source, byteCount);
                bytesWritten += byteCount;
                listener.onProgress((int) (bytesWritten * 100 / ProgressRequestBody.this.contentLength()));
            }
        }
    }

    /**
     * Blocks on the network, so call it from a worker thread. Every argument is stored in the
     * shared fields before posting so the re-auth replay can repeat this call; success and failure
     * are delivered on the UI thread.
     */
    protected void uploadFile(String apiName, String baseUrl, String path, JSONObject params, String accessToken, String filePath, ProgressListener progressListener) {
        try {
            this.apiName = apiName;
            this.baseUrl = baseUrl;
            this.path = path;
            this.params = params;
            this.accessToken = accessToken;
            this.filePath = filePath;
            useBitmap = false;
            this.progressListener = progressListener;
            final JSONArray output = new JSONArray();
            JSONObject postPara = new JSONObject();
            // Envelope sent in the "json" part; the caller's params go under "para".
            postPara.put("type", "request");
            postPara.put("version", "1.0");
            postPara.put("format", "file");
            postPara.put("name", "JAVA-Android");
            postPara.put("para", params);
            postPara.put("reserved", new JSONObject());

            AppLog.verbose("Common_upload", "params" + " = " + postPara.toString(4));
            String resultString = postFile(postPara.toString());
            AppLog.verbose("Common_upload", "上傳完畢" + " : " + resultString);
            final JSONObject result = new JSONObject(resultString);
            // On success, result.save takes priority over result.parse; the chosen object becomes
            // the single element of the array given to onSuccess, and if neither key exists no
            // callback runs.
            if (result.optString("status").equals("success")) {
                JSONObject parseResult = result.getJSONObject("result");
                if (parseResult != null) {
                    if (parseResult.has("save")) {
                        JSONObject data = parseResult.getJSONObject("save");
                        if (data != null) {
                            output.put(data);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        apiCallback.onSuccess(output, apiName, new JSONObject());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else if (parseResult.has("parse")) {
                        JSONObject data = parseResult.getJSONObject("parse");
                        if (data != null) {
                            output.put(data);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        apiCallback.onSuccess(output, apiName, new JSONObject());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } else {
                    final JSONObject error = new JSONObject();
                    error.put("message", activity.getString(R.string.api_no_response));
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            apiCallback.onFailure(error, apiName);
                        }
                    });
                }
            } else {
                // An auth-expired message triggers no callback now; the replay after the refresh
                // reports the outcome instead.
                if (result.optString("message").contains(activity.getString(R.string.scss_api_auth_expired_exception))) {
                    reauthenticate();
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            apiCallback.onFailure(result, apiName);
                        }
                    });
                }
            }

        } catch (Exception e) {
            // Any exception, including a non-JSON reply or a missing "result" object, is reported
            // with the api_no_response message.
            e.printStackTrace();
            final JSONObject error = new JSONObject();
            try {
                error.put("message", activity.getString(R.string.api_no_response));
            } catch (JSONException je) {
                je.printStackTrace();
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    apiCallback.onFailure(error, apiName);
                }
            });
        }
    }

    /**
     * Unlike uploadFile, callbacks run on the calling thread, so callers must switch to the UI
     * thread themselves.
     */
    protected void uploadBitmap(String apiName, String baseUrl, String path, JSONObject params, String accessToken, Bitmap bitmap, ProgressListener progressListener) {
        // Same envelope and reply handling as uploadFile, but filePath is cleared because postFile
        // derives it from the bitmap. When the call is replayed from reAuthCallback, the calling
        // thread is the worker thread started there.
        try {
            // useBitmap is set here and cleared again by uploadFile.
            useBitmap = true;
            this.apiName = apiName;
            this.baseUrl = baseUrl;
            this.path = path;
            this.params = params;
            this.accessToken = accessToken;
            this.filePath = null;
            this.progressListener = progressListener;
            this.bitmap = bitmap;
            final JSONArray output = new JSONArray();
            JSONObject postPara = new JSONObject();
            postPara.put("type", "request");
            postPara.put("version", "1.0");
            postPara.put("format", "file");
            postPara.put("name", "JAVA-Android");
            postPara.put("para", params);
            postPara.put("reserved", new JSONObject());

            AppLog.verbose("Common_upload", "params" + " = " + postPara.toString(4));
            String resultString = postFile(postPara.toString());
            AppLog.verbose("Common_upload", "上傳完畢" + " : " + resultString);
            final JSONObject result = new JSONObject(resultString);
            if (result.optString("status").equals("success")) {
                JSONObject parseResult = result.getJSONObject("result");
                if (parseResult != null) {
                    if (parseResult.has("save")) {
                        JSONObject data = parseResult.getJSONObject("save");
                        if (data != null) {
                            output.put(data);
                            apiCallback.onSuccess(output, apiName, new JSONObject());
                        }
                    } else if (parseResult.has("parse")) {
                        JSONObject data = parseResult.getJSONObject("parse");
                        if (data != null) {
                            output.put(data);
                            apiCallback.onSuccess(output, apiName, new JSONObject());
                        }
                    }
                } else {
                    JSONObject error = new JSONObject();
                    error.put("message", activity.getString(R.string.api_no_response));
                    apiCallback.onFailure(error, apiName);
                }
            } else {
                if (result.optString("message").contains(activity.getString(R.string.scss_api_auth_expired_exception))) {
                    reauthenticate();
                } else {
                    apiCallback.onFailure(result, apiName);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            JSONObject error = new JSONObject();
            try {
                error.put("message", activity.getString(R.string.api_no_response));
            } catch (JSONException je) {
                je.printStackTrace();
            }
            apiCallback.onFailure(error, apiName);
        }
    }

    public void openMainActivity() {
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK starts MainActivity as the root of a fresh task,
        // removing the activities already in it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
