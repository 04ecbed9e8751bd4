/*
 * Builds one API call through chained setters and runs it with AppServiceApi, passing itself as
 * the ApiCallback. Each setter stores one value and returns this, so a request can be configured
 * in a single expression before execute is called. When the service reports back, onSuccess and
 * onFailure log the outcome under a tag made from the class name. They then forward the result to
 * the optional SuccessCallback or FailureCallback, without the API name. Exceptions thrown while
 * starting the call are printed and reach neither callback.
 */
package app.callback;

import app.api.AppServiceApi;
import app.core.AppLog;
import app.core.SchoolApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest implements ApiCallback {
    /**
     * Text after the last dot of the runtime class name, e.g. "app.callback.ApiRequest" gives
     * "ApiRequest".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private int type = 0;
    /**
     * Passed unchanged to requestWithUrl and stays at 1 unless setTimeoutSeconds is called.
     */
    private int timeoutSeconds = 1;
    /**
     * Defaults to the app's server base URL at construction time; setBaseUrl overrides it.
     */
    private String baseUrl = SchoolApp.getInstance().getTargetUrlBase();
    private String endpoint = "";
    private String apiName = "";
    private JSONObject params = new JSONObject();
    private String token = "";

    public interface FailureCallback {
        public void onFailure(JSONObject error);
    }

    public interface SuccessCallback {
        public void onSuccess(JSONArray result, JSONObject extra) throws JSONException;
    }

    private FailureCallback failureCallback;
    private SuccessCallback successCallback;


    public void execute() {
        try {
            // A new AppServiceApi is made for each call with this object as its ApiCallback, so
            // results come back through onSuccess and onFailure below.
            AppServiceApi api = new AppServiceApi(this);
            api.requestWithUrl(apiName, baseUrl, endpoint, params, token, timeoutSeconds);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public ApiRequest setToken(String token) {
        this.token = token;
        return this;
    }

    public ApiRequest setType(int type) {
        this.type = type;
        return this;
    }

    public ApiRequest setApiName(String apiName) {
        this.apiName = apiName;
        return this;
    }

    public ApiRequest setParams(JSONObject params) {
        this.params = params;
        return this;
    }

    public ApiRequest setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public ApiRequest setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;

        return this;
    }

    public ApiRequest setFailureCallback(FailureCallback failureCallback) {
        this.failureCallback = failureCallback;
        return this;
    }

    public ApiRequest setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
        return this;
    }

    public ApiRequest setSuccessCallback(SuccessCallback successCallback) {
        this.successCallback = successCallback;
        return this;
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            // A JSONException while formatting the log is printed and does not stop the failure
            // from being forwarded.
            AppLog.verbose(tag, String.format("fail apiname = %s, result = %s", apiName, error.toString(4)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without a FailureCallback the failure is only logged.
        if (failureCallback != null)
            failureCallback.onFailure(error);
    }

    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject extraPara) throws JSONException {
        // The result is logged before forwarding; a JSONException thrown by the success callback
        // propagates to whoever called onSuccess.
        AppLog.verbose(tag, String.format("success apiname = %s, extra = %s, result = %s", apiName, extraPara.toString(4), jsonArray.toString(4)));
        if (successCallback != null)
            successCallback.onSuccess(jsonArray, extraPara);
    }
}
