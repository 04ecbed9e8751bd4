/*
 * Applies a choice from the status dialog that HandleSelector opens. It reads the checked row,
 * shows its label in the fragment's status view in the day's theme colour, and stores the mapped
 * code in the fragment's reply data. Codes 04, 05 and 06 hide the finish-time row and fill the
 * repair time with the current timestamp. Any other code shows the row again and clears the repair
 * time, so a date has to be picked.
 */
package tw.com.gartavan.app.scss12.schapp.models.maintain;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import app.core.AppLog;
import app.util.DateTools;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

class HandleChoiceListener implements DialogInterface.OnClickListener {
    final HandleSelector selector;

    HandleChoiceListener(HandleSelector selector) {
        this.selector = selector;
    }


    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();    // Close dialog
        ListView lw = ((AlertDialog) dialog).getListView();//DialogInterface/dialog(介面)
        // The row is taken from the list's checked position, not from which, then boxed into an
        // Object and cast back to int for indexing keys.
        Object checkedItem = lw.getCheckedItemPosition();
        try {
            selector.fragment.statusView.setText(selector.keys[(int) checkedItem]);
            selector.fragment.statusView.setTextColor(selector.fragment.getWeekdayColor());//set this week color
            // The shown label is a map key, and its value is the code that is sent. The same keys
            // entry gives both the text and the code, so the two always match.
            selector.fragment.replyData.handle = (String) selector.map.get(selector.keys[(int) checkedItem]);
            AppLog.log(selector.fragment.tag, "setHandle=" + selector.map.get(selector.keys[(int) checkedItem]));
            //這些狀態不需選日期，直接帶入現在時間
            if (selector.fragment.replyData.handle.equals("04") || selector.fragment.replyData.handle.equals("05") || selector.fragment.replyData.handle.equals("06")) {
                selector.fragment.finishTimeLayout.setVisibility(View.GONE);
                selector.fragment.replyData.repairTime = DateTools.currentTimestamp(12);
            } else {
                selector.fragment.finishTimeLayout.setVisibility(View.VISIBLE);
                selector.fragment.finishTimeView.setText(R.string.select_date);
                // With repairTime null, the send button's check asks for an estimated date until
                // the date picker sets one.
                selector.fragment.replyData.repairTime = null;
            }
        } catch (Exception e) {
            // If the theme colour lookup throws, the label is already set, but the handle code and
            // the finish-time handling are skipped.
            e.printStackTrace();
        }
    }
}
