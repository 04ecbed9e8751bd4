/*
 * Robolectric tests for binding a parent's phone to a new device, using the server scenario in
 * which the phone is known and the device is not. The first test runs the login screen in the
 * parent role. The server's answer brings up a binding dialog, and confirming it starts
 * AccountParentAddDeviceActivity with the phone as an extra. On that screen the SMS code is sent,
 * its empty-field check is tried, and then it is submitted, and the screen returns the phone as
 * its result. The second test checks that the phone rules reject input before any request goes
 * out.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

@RunWith(RobolectricTestRunner.class)
public class AccountParentAddDeviceActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        // the phone is registered, this device is not (app_register answers ldapstatus 2)
        return AppTest.server("account/newdevice");
    }

    /** A parent on a new device binds it with an SMS code and goes back to sign in. */
    @Test
    public void parentBindsNewDevice() {
        // chooseSchool goes from MainActivity through the school choice and returns the built
        // login screen.
        AccountLoginActivity login = LoginPage.chooseSchool();
        login.findViewById(R.id.role_par_layout).performClick();
        ((EditText) login.findViewById(R.id.phoneEdit)).setText("0912345678");
        login.findViewById(R.id.loginbtn).performClick();
        // The login reply comes back asynchronously, so the dialog is polled for rather than read
        // right after the click.
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog bind = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否前往綁定", ((TextView) bind.findViewById(com.youth.banner.R.id.title)).getText().toString());
        bind.findViewById(R.id.confirmBtn).performClick();
        // getNextStartedActivity removes the intent that the confirm button started; it must carry
        // the typed phone on to the next screen.
        Intent toAdd = shadowOf(login).getNextStartedActivity();
        assertEquals("0912345678", toAdd.getStringExtra("phone"));

        // The captured intent is handed to buildActivity, so the screen reads its phone from it;
        // setup() takes it through create, start and resume.
        AccountParentAddDeviceActivity add = Robolectric.buildActivity(AccountParentAddDeviceActivity.class, toAdd).setup().get();
        ScreenViews.pause();
        add.findViewById(R.id.sendBtn).performClick();
        TextView tip = add.findViewById(R.id.tipText);
        // The tip changing to the resend hint shows that the send request has returned.
        AppTest.waitUntil(() -> tip.getText().toString().startsWith("*若未收到簡訊"));
        // Tapping next while the code field is empty must only show the prompt to enter the code.
        add.findViewById(R.id.nextBtn).performClick();
        assertEquals(add.getString(R.string.account_register_input_verify_code), AccountLoginActivityTest.message());

        ((EditText) add.findViewById(R.id.codeText)).setText("660512");
        add.findViewById(R.id.nextBtn).performClick();
        TextView next = add.findViewById(R.id.nextBtn);
        // The button's label changing to the sign-in text shows that the code was accepted.
        AppTest.waitUntil(() -> next.getText().toString().equals("立即登入"));
        next.performClick();
        // The final tap ends the screen with RESULT_OK and puts the phone under "account" for the
        // caller.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals("0912345678", shadowOf(add).getResultIntent().getStringExtra("account"));
        // The first app_register row is the bind request; its deviceid is the ANDROID_ID that
        // LoginPage.deviceId() set.
        JSONObject bound = server.rows("app_register").get(0);
        assertEquals("9774d56d682e549c", bound.optString("deviceid"));
        assertEquals("660512", bound.optString("authcode"));
    }

    /** The SMS goes only to a mobile number. */
    @Test
    public void phoneRules() {
        // A bare Intent carries no phone, so the field starts empty and the first tap hits the
        // empty-field rule.
        AccountParentAddDeviceActivity add = Robolectric.buildActivity(AccountParentAddDeviceActivity.class, new Intent()).setup().get();
        ScreenViews.pause();
        add.findViewById(R.id.sendBtn).performClick();
        assertEquals(add.getString(R.string.account_register_input_cellphone), AccountLoginActivityTest.message());
        ((EditText) add.findViewById(R.id.phoneText)).setText("12345");
        ScreenViews.pause();
        add.findViewById(R.id.sendBtn).performClick();
        assertEquals(add.getString(R.string.account_register_input_correct_cellphone), AccountLoginActivityTest.message());
        // Neither rejected tap reached the server.
        assertEquals(0, server.requests().size());
    }
}
