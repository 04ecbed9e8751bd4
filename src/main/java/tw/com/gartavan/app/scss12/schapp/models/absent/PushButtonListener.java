/*
 * Handles a click on a record's push button by asking, in an AlertDialog built on
 * adapter.activity, whether to send a push to the parents. Confirming runs a PushConfirmListener
 * that holds this listener and reads the adapter and record from it. The neutral button only
 * closes the dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.view.View;

import org.json.JSONObject;

/**
 * 推播按鈕監聽器，點擊後詢問是否發送推播給家長
 */
class PushButtonListener implements View.OnClickListener {
    final JSONObject record;
    final AbsentMainActivity.ParAdapter adapter;
    PushButtonListener( AbsentMainActivity.ParAdapter adapter, JSONObject record) {
        this.adapter = adapter;
        this.record = record;
    }

    public void onClick(View v){
        AlertDialog.Builder alert = new AlertDialog.Builder(adapter.activity);
        alert.setTitle(tw.com.gartavan.app.scss12.changhuaschapp.R.string.notice)
                .setMessage("是否發送推播給家長")
                .setPositiveButton(tw.com.gartavan.app.scss12.changhuaschapp.R.string.confirm, new PushConfirmListener(this))
                .setNeutralButton(tw.com.gartavan.app.scss12.changhuaschapp.R.string.cancel, null)
                .show();
    }
}
