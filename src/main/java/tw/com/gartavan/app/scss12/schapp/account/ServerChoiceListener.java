/*
 * Handles a tap in the host-choice dialog: item 0 sets the first district host as target base and
 * any other item the second. It then clicks the open-id teacher layout so login starts against
 * that base.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.content.DialogInterface;

import app.core.SchoolApp;

class ServerChoiceListener implements DialogInterface.OnClickListener {
    final AccountLoginActivity loginActivity;

    ServerChoiceListener(AccountLoginActivity activity) {
        loginActivity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == 0)
        {
            SchoolApp.getInstance().setTargetUrlBase("https://attendance.district-one.example/");
        }else  {
            SchoolApp.getInstance().setTargetUrlBase("https://campus.district-one.example/");
        }

        loginActivity.roleTeaOpenIdLayout.performClick();
    }
}
