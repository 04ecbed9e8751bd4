/*
 * Applies a choice from the repair-method dialog that ModSelector opens. It shows the picked label
 * in the fragment's method view in the day's theme colour and stores the mapped code as the
 * reply's mod. Codes 01, 02 and 03 prefill the reply text with a finished message and hide the
 * factory row. Any other code clears the text and shows the row. Either way the factory label goes
 * back to its grey prompt and factoryId to -1, so a factory picked under an earlier method is
 * dropped.
 */
package tw.com.gartavan.app.scss12.schapp.models.maintain;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import org.json.JSONException;

import app.core.AppLog;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

class ModChoiceListener implements DialogInterface.OnClickListener {
    final ModSelector selector;

    ModChoiceListener(ModSelector selector) {
        this.selector = selector;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();    // Close dialog
        ListView lw = ((AlertDialog) dialog).getListView();//DialogInterface/dialog(介面)
        // The checked position, boxed and cast back to int, indexes the same keys array that the
        // dialog listed.
        Object checkedItem = lw.getCheckedItemPosition();
        try {
            selector.fragment.methodView.setText(selector.keys[(int) checkedItem]);
            selector.fragment.methodView.setTextColor(selector.fragment.getWeekdayColor());//set this week color
            selector.fragment.replyData.mod = (String) selector.map.get(selector.keys[(int) checkedItem]);
            AppLog.log(selector.fragment.tag, "setMod=" + selector.map.get(selector.keys[(int) checkedItem]));
            //這些維修方式隱藏廠商選擇，並預填回覆說明
            if (selector.fragment.replyData.mod.equals("01") || selector.fragment.replyData.mod.equals("02") || selector.fragment.replyData.mod.equals("03")) {
                // Any text the user already typed in the reply box is replaced, both here and by
                // the clearing in the other branch.
                selector.fragment.contentEdit.setText(R.string.maintain_repair_finish);
                selector.fragment.factoryLayout.setVisibility(View.GONE);
                selector.fragment.factoryView.setText(R.string.maintain_select_factory);
                selector.fragment.factoryView.setTextColor(Color.parseColor("#9E9E9E"));
                selector.fragment.replyData.factoryId = -1;
            } else {
                selector.fragment.contentEdit.setText("");
                selector.fragment.factoryLayout.setVisibility(View.VISIBLE);
                selector.fragment.factoryView.setText(R.string.maintain_select_factory);
                selector.fragment.factoryView.setTextColor(Color.parseColor("#9E9E9E"));
                selector.fragment.replyData.factoryId = -1;
            }
        } catch (JSONException jex) {
            // If the theme colour lookup throws, the label has already changed, but mod, the reply
            // text and the factory reset are all left as they were.
            jex.printStackTrace();
        }
    }
}
