/*
 * Opens a single-choice dialog of status labels when the status row is tapped. The labels are the
 * keys of the activity's status map, copied once at construction into an array that
 * StatusChoiceListener also reads.
 */
package maintain;

import android.view.View;

import java.util.Map;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

class StatusClickListener implements View.OnClickListener {

    final MaintainSearchFragment fragment;
    final AlleTextView statusChooseView;
    final Map<String, String> statusMap;
    final String[] statusKeys;

    StatusClickListener(MaintainSearchFragment fragment, AlleTextView statusChooseView) {
        this.fragment = fragment;
        this.statusChooseView = statusChooseView;
        statusMap = MaintainSearchFragment.getActivity(fragment).getStatusMap();
        // One array serves both as the dialog items and as the lookup keys, so a picked index maps
        // back to the same label.
        statusKeys = statusMap.keySet().toArray(new String[0]);
    }

    @Override
    public void onClick(View v) {

        android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(MaintainSearchFragment.getActivity(fragment));

        alertBuilder.setTitle(R.string.maintain_select_status)
                .setSingleChoiceItems(
                        statusKeys, 0, new StatusChoiceListener(this))
                .setNegativeButton("取消", null)
                .show();
    }
}
