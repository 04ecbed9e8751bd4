/*
 * Receives the parsed token reply on success, or an error message on failure.
 */
package app.callback;

import org.json.JSONObject;

public interface AuthCallback {
    public void onSuccess(JSONObject para);

    public void onError(String message);
}
