/*
 * Handles a pick in the library dialog: it closes the dialog, stores the picked entry's number and
 * name in the search fragment, and shows that name on the chooser view in today's theme colour.
 */
package maintain;

import android.content.DialogInterface;

import org.json.JSONException;

class LibChoiceListener implements DialogInterface.OnClickListener {

    final LibClickListener clickListener;

    LibChoiceListener(LibClickListener clickListener) {
        this.clickListener = clickListener;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
        try {
            // The picked index is used directly on libArray, so its entries must line up
            // one-for-one with MaintainActivity.libNames as shown in the dialog.
            MaintainSearchFragment.setLibNo(clickListener.fragment, MaintainSearchFragment.getActivity(clickListener.fragment).libArray.getJSONObject(which).optString("no"));

            MaintainSearchFragment.setLibName(clickListener.fragment, MaintainSearchFragment.getActivity(clickListener.fragment).libArray.getJSONObject(which).optString("name"));

            clickListener.libChooseView.setText(MaintainSearchFragment.getActivity(clickListener.fragment).libArray.getJSONObject(which).optString("name"));

            clickListener.libChooseView.setTextColor(MaintainSearchFragment.getTodayColorValue(clickListener.fragment));



        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
