/*
 * Redirects the activities the common login opens to their Kinmen screens. Every start, including
 * startActivity, passes through startActivityForResult, so a single override catches them all.
 * Intents that target other classes, and implicit intents, pass through unchanged.
 */
package tw.com.gartavan.app.scss12.schapp.account.kinmen;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import tw.com.gartavan.app.scss12.schapp.account.AccountLoginActivity;
import tw.com.gartavan.app.scss12.schapp.account.AccountParentRegisterActivity;
import tw.com.gartavan.app.scss12.schapp.account.AccountPolicySchoolActivity;

/**
 * Login screen of the Kinmen build (AccountServerActivity picks it by package name): the common
 * login, with the Kinmen privacy notice and parent registration in place of the common ones.
 */
public class AccountLoginKinMenActivity extends AccountLoginActivity {

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // An implicit intent has no component and is started as it is.
        ComponentName target = intent.getComponent();
        if (target != null) {
            if (target.getClassName().equals(AccountPolicySchoolActivity.class.getName())) {
                // setClass replaces only the target; the extras and flags the common login put on
                // the intent stay.
                intent.setClass(this, AccountPolicyKinMenActivity.class);
            } else if (target.getClassName().equals(AccountParentRegisterActivity.class.getName())) {
                intent.setClass(this, AccountParentRegisterKinMenActivity.class);
            }
        }
        super.startActivityForResult(intent, requestCode, options);
    }
}
