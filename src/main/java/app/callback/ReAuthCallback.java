/*
 * Receives refreshed token data or an expiry error, tagged with the requesting callback name.
 */
package app.callback;

import org.json.JSONObject;

public interface ReAuthCallback {

    public void onReAuthSuccess(JSONObject para, String callbackName);

    public void onAuthExpired(JSONObject para, String callbackName);
}
