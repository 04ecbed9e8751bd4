/*
 * Opens the single-choice repair-method dialog when its row is tapped. Nothing is preselected
 * (-1), and each pick goes to a ModChoiceListener, which reads fragment, keys and map back from
 * this object.
 */
package tw.com.gartavan.app.scss12.schapp.models.maintain;

import android.app.AlertDialog;
import android.view.View;

import java.util.Map;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

class ModSelector implements View.OnClickListener {
    final MaintainReplyFragment fragment;
    final String[] keys;
    /**
     * Maps each label in keys to the method code that is sent.
     */
    final Map map;

    ModSelector(MaintainReplyFragment fragment, String[] keys, Map map) {
        this.fragment = fragment;
        this.keys = keys;
        this.map = map;
    }

    public void onClick(View v) {
        new AlertDialog.Builder(this.fragment.activity)
                .setTitle(R.string.select)
                .setSingleChoiceItems(keys, -1, new ModChoiceListener(this))// 第二個參數是預設選項，-1為都不選
                .setNegativeButton("取消", null)
                .show();
    }
}
