/*
 * Redirects the activities the common login opens to their New Taipei screens. Every start,
 * including startActivity, passes through startActivityForResult, so a single override catches
 * them all. The privacy screen also gets this screen's "from_homepage" flag. Intents that target
 * other classes, and implicit intents, pass through unchanged.
 */
package tw.com.gartavan.app.scss12.schapp.account.newtaipei;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import tw.com.gartavan.app.scss12.schapp.account.AccountLoginActivity;
import tw.com.gartavan.app.scss12.schapp.account.AccountParentAddDeviceActivity;
import tw.com.gartavan.app.scss12.schapp.account.AccountParentRegisterActivity;
import tw.com.gartavan.app.scss12.schapp.account.AccountPolicySchoolActivity;

/**
 * Login screen of the New Taipei build (AccountServerActivity picks it by package name; a tourist
 * reaches it from the home page with "from_homepage"): the common login, with the New Taipei
 * privacy notice, QR-code parent registration and device binding in place of the common ones.
 */
public class AccountLoginNewActivity extends AccountLoginActivity {

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        ComponentName target = intent.getComponent();
        if (target != null) {
            // The comparison is by fully qualified class name of the explicit target.
            String name = target.getClassName();
            if (name.equals(AccountPolicySchoolActivity.class.getName())) {
                intent.setClass(this, AccountPolicyActivity.class);
                // The flag is false when this screen was not started with it.
                intent.putExtra("from_homepage", getIntent().getBooleanExtra("from_homepage", false));
            } else if (name.equals(AccountParentRegisterActivity.class.getName())) {
                // setClass keeps the extras the common login put on the intent; only the target
                // screen changes.
                intent.setClass(this, AccountParentQrcodeActivity.class);
            } else if (name.equals(AccountParentAddDeviceActivity.class.getName())) {
                intent.setClass(this, AccountParAddDeviceNewActivity.class);
            }
        }
        super.startActivityForResult(intent, requestCode, options);
    }
}
