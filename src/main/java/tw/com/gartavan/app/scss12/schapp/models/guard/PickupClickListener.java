/*
 * Handles a tap on a package row's pickup button by asking for confirmation in a non-cancelable
 * dialog. Confirming hands the row and its id to GuardRecord.requestPickup through
 * PickupConfirmListener; cancel does nothing.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.app.AlertDialog;
import android.view.View;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

class PickupClickListener implements View.OnClickListener {
    final GuardRecord guardRecord;
    final JSONObject item;
    /**
     * Row id read with optInt, so it is 0 when the row has none; it is sent as pkg_ids.
     */
    final int id;

    PickupClickListener(GuardRecord guardRecord, JSONObject item, int id) {
        this.guardRecord = guardRecord;
        this.item = item;
        this.id = id;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder pickupConfirmDialog = new AlertDialog.Builder(guardRecord);
        pickupConfirmDialog.setTitle("提示").setMessage("確定領取？")
                .setCancelable(false).setPositiveButton(R.string.confirm, new PickupConfirmListener(this))
                .setNegativeButton(R.string.cancel, null).show();
    }
}
