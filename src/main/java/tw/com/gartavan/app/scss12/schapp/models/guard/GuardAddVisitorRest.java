/*
 * Loads a visitor reservation in two steps before opening the form. First the link from the
 * "webGuardUri" extra is requested as "getGuardRest". If that answer holds a record, a "getGuard"
 * request fetches the module's visit reasons. openVisitor then starts GuardAddVisitor with both
 * and finishes this screen. A failed link request, or an empty answer, ends in showError, whose
 * dialog closes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.GuardDataApi;
import app.base.NetworkStatusActivity;
import app.callback.ApiCallback;
import app.core.AppLog;
import app.core.SchoolApp;
import app.data.AccountRepository;
import app.model.AccountData;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Opens a visitor reservation from a web link: the "webGuardUri" the app was started with is the
 * REST address of the reservation (absolute, or relative to the school server). The record it
 * answers is opened in GuardAddVisitor for review, as GuardActivity does for a scanned
 * reservation, together with the visit reasons of the guard module.
 */
public class GuardAddVisitorRest extends NetworkStatusActivity implements ApiCallback {
    private final String className = getClass().getSimpleName();
    private SchoolApp session;
    private ProgressDialog loadingDialog;
    private AlleTextView messageText;
    /**
     * Holds the record from the first step. It stays null until "getGuardRest" succeeds, and
     * onFailure uses it to tell which step failed.
     */
    private JSONObject visitor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().registerActivity(this);
        setContentView(R.layout.activity_guard_add_visitor_rest);
        session = SchoolApp.getInstance();
        messageText = findViewById(R.id.messageText);

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        // The loading dialog cannot be dismissed by the user. Only the callbacks close it.
        loadingDialog.setCancelable(false);

        String uri = getIntent().getStringExtra("webGuardUri");
        // A missing or blank link stops before any request, and the error dialog closes the
        // screen.
        if (uri == null || uri.trim().isEmpty()) {
            showError("找不到訪客資料");
            return;
        }
        requestReservation(uri.trim());
    }

    /**
     * The link is called as it is, without the access token, like the other REST services of the
     * module's web pages.
     */
    protected void requestReservation(String uri) {
        loadingDialog.show();
        // An absolute link gets an empty base. A relative one is paired with the school server
        // base.
        String base = uri.startsWith("http://") || uri.startsWith("https://") ? "" : session.getTargetUrlBase();
        new GuardDataApi(this).forwardRequest("getGuardRest", base, uri, new JSONObject());
    }

    /**
     * Runs only after a record has arrived. The user's identity goes in as "interview_idno", and
     * the reasons come back in the extra's "reason_data".
     */
    protected void requestReasons() {
        try {
            AccountData user = AccountRepository.getInstance(this).getAccount();
            JSONObject json = new JSONObject();
            json.put("interview_idno", user.getIdentity());
            new GuardDataApi(this).fetchGuard(session.getTargetUrlBase(), json, session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void openVisitor(JSONArray reasons) {
        Intent intent = new Intent(this, GuardAddVisitor.class);
        intent.putExtra("object", visitor.toString());
        // A null reason list, from a missing key or a failed reason request, is sent as an empty
        // array, so the form always gets a JSON array string.
        intent.putExtra("reason", (reasons == null ? new JSONArray() : reasons).toString());
        intent.putExtra("reservation", true);
        intent.putExtra("edit_mode", true);
        intent.putExtra("fromRest", true);
        startActivity(intent);
        // Finishing here means leaving the form returns past this loading screen.
        finish();
    }

    private void showError(String message) {
        // The message is also written on the screen behind the dialog.
        messageText.setText(message);
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        AppLog.debug(className, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        switch (apiName) {
            case "getGuardRest":
                // Only a first element that is a JSON object counts as a record.
                if (para.length() > 0 && para.optJSONObject(0) != null) {
                    visitor = para.optJSONObject(0);
                    requestReasons();
                } else {
                    loadingDialog.dismiss();
                    showError("找不到訪客資料");
                }
                break;
            case "getGuard":
                loadingDialog.dismiss();
                openVisitor(extra.optJSONArray("reason_data"));
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        loadingDialog.dismiss();
        if (apiName.equals("getGuard") && visitor != null) {
            // The record is there; the form opens without the reason list.
            openVisitor(null);
            return;
        }
        // Drops everything up to the first colon of the message, as the other screens do.
        String message = error.has("message") ? error.optString("message") : getString(R.string.unkoown_error);
        showError(message.substring(message.indexOf(":") + 1));
    }
}
