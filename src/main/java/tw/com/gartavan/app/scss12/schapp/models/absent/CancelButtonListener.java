/*
 * Handles a click on a record's void-leave button by asking for confirmation in an AlertDialog
 * built on handler.activity. The positive button gets a CancelConfirmListener that holds this
 * listener and reads handler and record from it. The neutral button has no listener and only
 * closes the dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.view.View;

import org.json.JSONObject;

// 註銷假單按鈕的點擊事件
class CancelButtonListener implements View.OnClickListener {
    final JSONObject record;
    final AbsentStdMainActivity.CancelHandler handler;
    CancelButtonListener(AbsentStdMainActivity.CancelHandler handler, JSONObject record) {
        this.handler = handler;
        this.record = record;
    }

    public void onClick(View v){
        AlertDialog.Builder alert = new AlertDialog.Builder(handler.activity);
        alert.setTitle(tw.com.gartavan.app.scss12.changhuaschapp.R.string.notice)
                .setMessage("確定要註銷假單?")
                .setPositiveButton(tw.com.gartavan.app.scss12.changhuaschapp.R.string.confirm, new CancelConfirmListener(this))
                .setNeutralButton(tw.com.gartavan.app.scss12.changhuaschapp.R.string.cancel, null)
                .show();
    }
}
