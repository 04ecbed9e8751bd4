/*
 * Drives the New Taipei login. Each test picks its own server data set and stops it afterwards. A
 * teacher is sent to AccountPolicyActivity before the sign-in finishes. A parent's registration
 * starts on a QR-code screen. Its first path has the school confirm a code shown as a QR image.
 * The second path, from the same intent, goes by SMS through the district and school lists to
 * AccountParRegisterNewActivity. Each screen's result is handed back one level at a time. A parent
 * on an unknown device is sent with a plain start, not for a result, to
 * AccountParAddDeviceNewActivity.
 */
package tw.com.gartavan.app.scss12.schapp.account.newtaipei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.account.LoginPage;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;

/**
 * The New Taipei build's login (package tw.com.ischool.ntpc, login.select_school false): the
 * common login with the New Taipei policy, QR-code parent registration and device binding,
 * started with the intent that AccountServerActivity sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginNewActivityTest {
    private SchoolServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /** A teacher accepts the New Taipei policy and signs in. */
    @Test
    public void teacherSignsInAfterPolicy() throws Exception {
        // The "account/ntpc" set holds the New Taipei schools and accounts.
        server = AppTest.server("account/ntpc");
        AccountLoginNewActivity login = LoginPage.countyLogin(AccountLoginNewActivity.class);
        login.findViewById(R.id.role_tea_layout).performClick();
        ((EditText) login.findViewById(R.id.accountedit)).setText("t0001");
        ((EditText) login.findViewById(R.id.passedit)).setText("teach1234");
        login.findViewById(R.id.loginbtn).performClick();
        // peek keeps the policy intent queued so acceptPolicy can still take it.
        assertEquals(AccountPolicyActivity.class.getName(), shadowOf(login).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        LoginPage.acceptPolicy(login);
        Intent home = LoginPage.finishSignIn(login);
        assertEquals(HomePageNewActivity.class.getName(), home.getComponent().getClassName());
    }

    /**
     * A parent shows a QR code that the school confirms, or registers by SMS after
     * picking the district and school.
     */
    @Test
    public void parentRegistersByQrcodeOrSms() throws Exception {
        server = AppTest.server("account/ntpc");
        AccountLoginNewActivity login = LoginPage.countyLogin(AccountLoginNewActivity.class);
        login.findViewById(R.id.role_par_layout).performClick();
        login.findViewById(R.id.registbtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmBtn).performClick();
        LoginPage.acceptPolicy(login);
        // The first screen after the policy is the QR-code choice, not a form; the intent is kept
        // because both paths below start from it.
        ShadowActivity.IntentForResult toQrcode = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(AccountParentQrcodeActivity.class.getName(), toQrcode.intent.getComponent().getClassName());

        AccountParentQrcodeActivity qrcode = Robolectric.buildActivity(AccountParentQrcodeActivity.class, toQrcode.intent).setup().get();
        ((EditText) qrcode.findViewById(R.id.phoneEdit)).setText("0977000111");
        // nextBtn sends the phone number; the school name, QR image and parent name are filled in
        // only after the server replies, hence the wait.
        qrcode.findViewById(R.id.nextBtn).performClick();
        TextView school = qrcode.findViewById(R.id.schnameText);
        AppTest.waitUntil(() -> school.getText().toString().equals("板橋國小"));
        assertNotNull(((ImageView) qrcode.findViewById(R.id.qrcodeImage)).getDrawable());
        assertEquals("林媽媽", ((TextView) qrcode.findViewById(R.id.name2Text)).getText().toString());
        // The verification code sent to qrcodeverify/select must equal the one this data set has
        // the school confirm.
        assertEquals("Q7K2P9", server.requests().stream().filter(r -> r.path.endsWith("qrcodeverify/select")).findFirst().get().para.optString("authcode"));
        qrcode.findViewById(R.id.loginBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(qrcode).getResultCode());
        // The QR path returns the phone number as the "account" extra, which the login screen
        // uses.
        assertEquals("0977000111", shadowOf(qrcode).getResultIntent().getStringExtra("account"));

        // A second instance built from the same intent tests the SMS path separately from the QR
        // one.
        AccountParentQrcodeActivity bySms = Robolectric.buildActivity(AccountParentQrcodeActivity.class, toQrcode.intent).setup().get();
        ((EditText) bySms.findViewById(R.id.phoneEdit)).setText("0988123456");
        bySms.findViewById(R.id.smsBtn).performClick();
        ShadowActivity.IntentForResult toSchools = shadowOf(bySms).getNextStartedActivityForResult();
        AccountServerNewActivity schools = Robolectric.buildActivity(AccountServerNewActivity.class, toSchools.intent).setup().get();
        GridView districts = schools.findViewById(R.id.gridView);
        // The data set holds a single district and, below it, a single school, so each list is
        // tapped at position 0 once its adapter has that one entry.
        AppTest.waitUntil(() -> districts.getAdapter() != null && districts.getAdapter().getCount() == 1);
        LoginPage.tap(districts, 0);
        ListView list = schools.findViewById(R.id.listView);
        AppTest.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        LoginPage.tap(list, 0);
        ShadowActivity.IntentForResult toRegister = shadowOf(schools).getNextStartedActivityForResult();
        // The phone number typed on the QR screen is carried through the school list into the
        // registration intent.
        assertEquals("0988123456", toRegister.intent.getStringExtra("phone"));
        AccountParRegisterNewActivity register = Robolectric.buildActivity(AccountParRegisterNewActivity.class, toRegister.intent).setup().get();
        LoginPage.fillForm(register, "0988123456", "604211");
        // Results go back up the chain in reverse order: registration to the school list, then the
        // school list to the QR screen. Each receiveResult uses the intent that started that
        // child.
        shadowOf(schools).receiveResult(toRegister.intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        shadowOf(bySms).receiveResult(toSchools.intent, shadowOf(schools).getResultCode(), shadowOf(schools).getResultIntent());
        // The phone number reaches the QR screen's own result only if both hand-backs passed it
        // on.
        assertEquals("0988123456", shadowOf(bySms).getResultIntent().getStringExtra("account"));
        JSONObject row = server.rows("app_register").get(0);
        // The stored row carries the school number of the school tapped in the list, along with
        // the SMS code.
        assertEquals("014601", row.optString("schno"));
        assertEquals("604211", row.optString("authcode"));
    }

    /** On the New Taipei build a parent's new device is bound on its own screen. */
    @Test
    public void parentBindsNewDevice() throws Exception {
        server = AppTest.server("account/newdevice");
        AccountLoginNewActivity login = LoginPage.countyLogin(AccountLoginNewActivity.class);
        login.findViewById(R.id.role_par_layout).performClick();
        ((EditText) login.findViewById(R.id.phoneEdit)).setText("0912345678");
        login.findViewById(R.id.loginbtn).performClick();
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmBtn).performClick();
        // This build starts the binding screen without asking for a result, so the plain
        // started-activity queue is read.
        Intent toBind = shadowOf(login).getNextStartedActivity();
        assertEquals(AccountParAddDeviceNewActivity.class.getName(), toBind.getComponent().getClassName());

        AccountParAddDeviceNewActivity bind = Robolectric.buildActivity(AccountParAddDeviceNewActivity.class, toBind).setup().get();
        ScreenViews.pause();
        bind.findViewById(R.id.sendBtn).performClick();
        // The code is entered only after sending it has created its app_register row.
        AppTest.waitUntil(() -> server.rows("app_register").size() == 1);
        AppTest.waitUntil(() -> true);
        ((EditText) bind.findViewById(R.id.authcodeEdit)).setText("771031");
        ScreenViews.pause();
        bind.findViewById(R.id.rightBtn).performClick();
        // The confirm step writes the authcode into that row; loginBtn is pressed only after the
        // write.
        AppTest.waitUntil(() -> server.rows("app_register").get(0).has("authcode"));
        AppTest.waitUntil(() -> true);
        bind.findViewById(R.id.loginBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        // Binding is recorded as an update with method addDevice.
        assertEquals("addDevice", server.requests().stream().filter(r -> r.path.endsWith("app_register/update")).findFirst().get().para.optString("method"));
    }
}
