/*
 * Drives the Kinmen login, opened by LoginPage.countyLogin. A teacher who presses login is first
 * sent to the Kinmen policy. Once it is accepted, finishSignIn completes the sign-in and returns
 * the home-page intent. A parent registers through AccountParentRegisterKinMenActivity, and the
 * stored row must carry the phone number and SMS code. Both tests use the "account" data set.
 */
package tw.com.gartavan.app.scss12.schapp.account.kinmen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.account.LoginPage;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;

/**
 * The Kinmen build's login (package ...kinmenschapp, login.select_school false): the common login
 * with the Kinmen policy and parent registration, started as AccountServerActivity starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginKinMenActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("account");
    }

    /** A teacher accepts the Kinmen policy and signs in. */
    @Test
    public void teacherSignsInAfterKinmenPolicy() throws Exception {
        AccountLoginKinMenActivity login = LoginPage.countyLogin(AccountLoginKinMenActivity.class);
        login.findViewById(R.id.role_tea_layout).performClick();
        ((EditText) login.findViewById(R.id.accountedit)).setText("t0001");
        ((EditText) login.findViewById(R.id.passedit)).setText("teach1234");
        login.findViewById(R.id.loginbtn).performClick();
        // peek leaves the policy intent in the queue, because acceptPolicy needs it there to
        // accept the policy.
        assertEquals(AccountPolicyKinMenActivity.class.getName(), shadowOf(login).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        LoginPage.acceptPolicy(login);
        // Only after the policy is accepted does the sign-in continue to the home page;
        // finishSignIn returns that next intent.
        Intent home = LoginPage.finishSignIn(login);
        assertEquals(HomePageNewActivity.class.getName(), home.getComponent().getClassName());
    }

    /** A parent registers on the Kinmen registration screen. */
    @Test
    public void parentRegistersOnKinmenScreen() {
        AccountLoginKinMenActivity login = LoginPage.countyLogin(AccountLoginKinMenActivity.class);
        login.findViewById(R.id.role_par_layout).performClick();
        login.findViewById(R.id.registbtn).performClick();
        // Registration shows a confirmation dialog first, then the policy; only after both does
        // the registration screen start.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmBtn).performClick();
        LoginPage.acceptPolicy(login);
        ShadowActivity.IntentForResult toRegister = shadowOf(login).getNextStartedActivityForResult();
        // The build must start its own registration screen rather than the common one.
        assertEquals(AccountParentRegisterKinMenActivity.class.getName(), toRegister.intent.getComponent().getClassName());
        AccountParentRegisterKinMenActivity register = Robolectric.buildActivity(AccountParentRegisterKinMenActivity.class, toRegister.intent).setup().get();
        // register fills the form and sends the code; the only row stored on the server must hold
        // this phone number and code.
        LoginPage.register(register, server, "0966333444", "280017");

        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        JSONObject row = server.rows("app_register").get(0);
        assertEquals("0966333444", row.optString("phone"));
        assertEquals("280017", row.optString("authcode"));
    }
}
