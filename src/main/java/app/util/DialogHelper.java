/*
 * Creates Android AlertDialogs: the static method shows a titled message with a confirm button at
 * once, while the instance methods return unshown builders tied to the stored context, so callers
 * can add buttons before showing them.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class DialogHelper {
    private final Context context;

    public DialogHelper(Context context) {
        this.context = context;
    }

    public static void showDialog(Context context, String title, String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, onClickListener)
                .show();
    }

    public AlertDialog.Builder buildMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        return builder;
    }

    public AlertDialog.Builder buildEditDialog(String title, EditText editText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // The EditText must not already sit in another layout, because the dialog adopts it as its
        // content view.
        builder.setView(editText);
        return builder;
    }
}
