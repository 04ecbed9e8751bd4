/*
 * Callback contract for API calls: a result array, API name and extra data on success, or an error
 * object and API name on failure.
 */
package app.callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface ApiCallback {
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject extraPara) throws JSONException;

    public void onFailure(JSONObject error, String apiName);
}
