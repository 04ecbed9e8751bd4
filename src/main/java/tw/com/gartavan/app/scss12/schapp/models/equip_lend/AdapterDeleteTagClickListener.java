/*
 * Asks for confirmation before deleting a tag shown on a group member row in the activity's list.
 * Confirming hands this listener to AdapterDeleteTagDialogListener, which reads the stored tag
 * JSON and asks the activity to delete that tag.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.app.AlertDialog;
import android.view.View;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

class AdapterDeleteTagClickListener implements View.OnClickListener {

    /**
     * AdapterDeleteTagDialogListener reads activity and tagJson from here only after the user
     * confirms.
     */
    final EquipLendDetailActivity activity;
    final String content;
    final JSONObject tagJson;

    AdapterDeleteTagClickListener(EquipLendDetailActivity activity, String content, JSONObject tagJson) {
        this.activity = activity;
        this.content = content;
        this.tagJson = tagJson;
    }

    @Override
    public void onClick(View view) {
        // The tag text is quoted in the prompt, e.g. content "lens" gives 是否刪除註記『lens』？.
        String message = String.format("是否刪除註記『%s』？", content);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.notice)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, new AdapterDeleteTagDialogListener(this))
                .setNeutralButton(R.string.cancel, null)
                .show();
    }
}
