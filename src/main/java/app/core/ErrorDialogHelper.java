/*
 * Shows an alert with a confirm button for an error taken from a JSON response, choosing the
 * message by whether the response holds a non-null code.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class ErrorDialogHelper {

    private final Context context;

    public ErrorDialogHelper(Context context) {
        this.context = context;
    }

    public void showErrorDialog(JSONObject responseJson){
        String errorCode = "";
        try {
            // isNull is true both for a missing code and for a JSON null; otherwise the code text
            // is formatted into error_dialog_code2.
            errorCode = responseJson.isNull("code") ? context.getString(
                    R.string.error_dialog_code1
            ) : context.getString(
                    R.string.error_dialog_code2,
                    responseJson.getString("code")
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setMessage(errorCode);
            alertDialog.setPositiveButton(R.string.confirm,null);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
