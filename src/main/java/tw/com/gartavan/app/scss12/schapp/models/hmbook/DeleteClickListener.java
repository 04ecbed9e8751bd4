/*
 * Asks for confirmation before a record is deleted. On click it shows a dialog with the record's
 * sdate and edate, formatted by DateTools. Its confirm button hands this listener to
 * DeleteConfirmListener, which reads the activity and record from it.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.view.View;

import org.json.JSONObject;

import app.util.DateTools;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

class DeleteClickListener implements View.OnClickListener {
    final HMBookListActivity activity;
    final JSONObject record;

    DeleteClickListener(HMBookListActivity activity, JSONObject record) {
        this.activity = activity;
        this.record = record;
    }

    @Override
    public void onClick(View v) {
        final String startTimestamp = this.record.optString("sdate");
        final String endTimestamp = this.record.optString("edate");
        final String displayText = String.format(
                "%s 至 %s\n確定要刪除？",
                DateTools.formatWithPattern(startTimestamp, false, "7"),
                DateTools.formatWithPattern(endTimestamp, false, "7"));
        // The cancel button is given a null listener, so it only closes the dialog.
        new AlertDialog.Builder(this.activity).
                setTitle(R.string.notice)
                .setMessage(displayText).setPositiveButton(R.string.confirm,
                new DeleteConfirmListener(this)
        ).setNeutralButton(R.string.cancel, null).show();
    }
}
