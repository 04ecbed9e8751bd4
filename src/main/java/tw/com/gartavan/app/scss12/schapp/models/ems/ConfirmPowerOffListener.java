/*
 * Confirm button handler for the power-off dialog: turns off the air conditioners of the group its
 * click listener was built for.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.content.DialogInterface;

class ConfirmPowerOffListener implements DialogInterface.OnClickListener
{
    final PowerOffClickListener listener;

    ConfirmPowerOffListener(PowerOffClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The uuid has to be stored first, because sendPowerState takes no group argument and
        // sends to selectedGroupUuid.
        listener.activity.setSelectedGroupUuid(listener.group.optString("uuid"));
        listener.activity.sendPowerState("0");
    }
}
