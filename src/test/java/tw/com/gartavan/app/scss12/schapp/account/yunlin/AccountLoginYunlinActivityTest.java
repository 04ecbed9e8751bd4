/*
 * Drives the Yunlin login, opened by LoginPage.countyLogin. A parent who taps register must pass
 * the Yunlin policy, and then the common AccountParentRegisterActivity is started. After onCancel,
 * a fresh Yunlin login is opened and a teacher signs in to reach the home page. The test uses the
 * "account" data set.
 */
package tw.com.gartavan.app.scss12.schapp.account.yunlin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.account.AccountParentRegisterActivity;
import tw.com.gartavan.app.scss12.schapp.account.LoginPage;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;

/**
 * The Yunlin build's login (package ...yunlinschapp, login.select_school false), started with the
 * intent that AccountServerActivity sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginYunlinActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("account");
    }

    /** A teacher signs in; a parent who wants to register reads the Yunlin policy first. */
    @Test
    public void teacherSignsInAndParentRegistrationStartsWithPolicy() throws Exception {
        AccountLoginYunlinActivity login = LoginPage.countyLogin(AccountLoginYunlinActivity.class);
        login.findViewById(R.id.role_par_layout).performClick();
        login.findViewById(R.id.registbtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmBtn).performClick();
        // The policy intent is only peeked at, so acceptPolicy can still take it from the queue.
        assertEquals(AccountPolicyYunlinActivity.class.getName(), shadowOf(login).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        LoginPage.acceptPolicy(login);
        // After the policy, this build starts the common registration screen, not one of its own.
        ShadowActivity.IntentForResult register = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(AccountParentRegisterActivity.class.getName(), register.intent.getComponent().getClassName());
        // Takes one more plainly started activity off the queue, so it is not left there before
        // onCancel.
        shadowOf(login).getNextStartedActivity();
        login.onCancel();

        // back from this build's input closes the screen; the teacher opens the login again
        Intent home = LoginPage.signIn(LoginPage.countyLogin(AccountLoginYunlinActivity.class), "t0001", "teach1234");
        assertEquals(HomePageNewActivity.class.getName(), home.getComponent().getClassName());
    }
}
