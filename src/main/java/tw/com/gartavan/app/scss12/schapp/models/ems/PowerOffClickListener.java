/*
 * Click handler for a group row's off button. It shows a confirmation dialog, and only the confirm
 * button passes this listener's activity and group on to ConfirmPowerOffListener to send the
 * command; cancel simply closes the dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.app.AlertDialog;
import android.view.View;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

class PowerOffClickListener implements View.OnClickListener
{
    final EmsGroupMainActivity activity;
    final JSONObject group;

    PowerOffClickListener(EmsGroupMainActivity activity, JSONObject group)
    {
        this.activity = activity;
        this.group = group;
    }

    @Override
    public void onClick(View v)
    {
        new AlertDialog.Builder(this.activity).setTitle(R.string.notice).setMessage("是否關閉所有冷氣？")
                .setPositiveButton(R.string.confirm, new ConfirmPowerOffListener(this)).setNeutralButton(R.string.cancel, null).show();
    }
}
