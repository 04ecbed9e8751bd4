/*
 * Opens a single-choice dialog of MaintainActivity.libNames when the library row is tapped, and
 * passes itself to a LibChoiceListener so the pick can reach the fragment and chooser view it
 * holds.
 */
package maintain;

import android.view.View;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.maintain.MaintainActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

class LibClickListener implements View.OnClickListener {

    final MaintainSearchFragment fragment;
    final AlleTextView libChooseView;

    LibClickListener(MaintainSearchFragment fragment, AlleTextView libChooseView) {

        this.fragment = fragment;
        this.libChooseView = libChooseView;
    }

    @Override
    public void onClick(View v) {
        android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(MaintainSearchFragment.getActivity(fragment));

        // Item 0 is pre-checked, but nothing is stored until a row is tapped; the negative button
        // only closes the dialog.
        alertBuilder.setTitle(R.string.select)
                .setSingleChoiceItems(
                        MaintainActivity.libNames, 0,
                        new LibChoiceListener(this)).setNegativeButton("取消", null)
                .show();
    }
}
