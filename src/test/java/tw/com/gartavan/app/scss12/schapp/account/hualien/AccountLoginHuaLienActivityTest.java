/*
 * Exercises the Hualien county login screen, each test starting its own school server from a data
 * folder and stopServer shutting it down afterwards. LoginPage.countyLogin opens the screen, and
 * the tests then cover a teacher's sign-in, a no-duties error reported through the WebView's
 * HTMLOUT bridge, a parent's registration whose phone number returns to the login screen, and
 * binding a new device for a parent already registered, using the "account/newdevice" data.
 * Results of the screens started for a result are handed back with receiveResult so the login
 * screen's own reaction is checked too.
 */
package tw.com.gartavan.app.scss12.schapp.account.hualien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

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
 * The Hualien build's login (package ...hualienschapp, login.select_school false). Robolectric runs
 * the app under its one package name, so the screen is started with the intent that
 * AccountServerActivity sends it; the role choice of the Hualien package is made by tapping.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginHuaLienActivityTest {
    /**
     * Assigned as the first step of every test, so stopServer has a server to stop.
     */
    private SchoolServer server;

    @After
    public void stopServer() {
        // Runs after each test, so the next test's AppTest.server call starts from fresh data.
        server.stop();
    }

    /** A teacher signs in on the Hualien login. */
    @Test
    public void teacherSignsIn() throws Exception {
        server = AppTest.server("account");
        // countyLogin builds the Hualien login screen the way AccountServerActivity starts it.
        AccountLoginHuaLienActivity login = LoginPage.countyLogin(AccountLoginHuaLienActivity.class);
        // signIn returns the intent started once sign-in succeeds; it must lead to the new home
        // page.
        Intent home = LoginPage.signIn(login, "t0001", "teach1234");
        assertEquals(HomePageNewActivity.class.getName(), home.getComponent().getClassName());
    }

    /** The sign-in page says the teacher has no duties yet; WebView hands the page to HTMLOUT on its own thread, and the screen tells the teacher. */
    @Test
    public void signInPageErrorIsShown() throws Exception {
        server = AppTest.server("account");
        AccountLoginHuaLienActivity login = LoginPage.countyLogin(AccountLoginHuaLienActivity.class);
        // The Hualien screen uses btn_tea_openid for the teacher's OPEN ID sign-in, which loads
        // the sign-in page into loginView.
        login.findViewById(R.id.btn_tea_openid).performClick();
        WebView page = login.findViewById(R.id.loginView);
        AppTest.waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The bridge registered under HTMLOUT is the screen's JsBridge, taken here to call it as
        // page script would.
        AccountLoginHuaLienActivity.JsBridge bridge = (AccountLoginHuaLienActivity.JsBridge) shadowOf(page).getJavascriptInterface("HTMLOUT");
        // Called on its own thread as WebView calls bridges; join makes sure showHTML has returned
        // before the dialog is read.
        Thread script = new Thread(() -> bridge.showHTML("<html><body>職務未設定</body></html>"));
        script.start();
        script.join();
        AppTest.waitUntil(() -> true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The page's "職務未設定" text becomes this message, shown in a dialog that stays open.
        assertEquals("親愛的老師，您好：\n\n新學期尚未設定任何職務，請聯繫貴校系統管理人員進行您的職務設定，以確保您可使用系統，謝謝。", String.valueOf(shadowOf(dialog).getMessage()));
        assertTrue(dialog.isShowing());
    }

    /** A parent registers through the Hualien policy and registration screens. */
    @Test
    public void parentRegisters() throws Exception {
        server = AppTest.server("account");
        AccountLoginHuaLienActivity login = LoginPage.countyLogin(AccountLoginHuaLienActivity.class);
        login.findViewById(R.id.role_par_layout).performClick();
        login.findViewById(R.id.registbtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmBtn).performClick();
        // The parent role and register button lead through a confirmation dialog and the policy
        // before the registration screen starts.
        LoginPage.acceptPolicy(login);
        ShadowActivity.IntentForResult toRegister = shadowOf(login).getNextStartedActivityForResult();
        // The registration screen is built from the intent the login screen started for a result.
        AccountParentRegisterHuaLienActivity register = Robolectric.buildActivity(AccountParentRegisterHuaLienActivity.class, toRegister.intent).setup().get();
        // Fills the form with this phone number and SMS code and sends it.
        LoginPage.register(register, server, "0955111222", "190823");

        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // The first app_register row holds the parent's name and the SMS code the form sent.
        JSONObject row = server.rows("app_register").get(0);
        assertEquals("林媽媽", row.optString("parname"));
        assertEquals("190823", row.optString("authcode"));
        // Handing the result back makes the login screen fill its phone field with the registered
        // number.
        shadowOf(login).receiveResult(toRegister.intent, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        assertEquals("0955111222", ((EditText) login.findViewById(R.id.phoneEdit)).getText().toString());
    }

    /** A registered parent on a new device binds it with an SMS code, then signs in again. */
    @Test
    public void parentBindsNewDevice() throws Exception {
        // The newdevice data folder holds a parent whose phone is already registered, so logging
        // in from this device leads to binding.
        server = AppTest.server("account/newdevice");
        AccountLoginHuaLienActivity login = LoginPage.countyLogin(AccountLoginHuaLienActivity.class);
        login.findViewById(R.id.role_par_layout).performClick();
        ((EditText) login.findViewById(R.id.phoneEdit)).setText("0912345678");
        // Tapping login asks the server about the phone first; the dialog appears only when that
        // answer arrives, hence the wait.
        login.findViewById(R.id.loginbtn).performClick();
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmBtn).performClick();
        // Confirming the dialog starts the binding screen for a result.
        ShadowActivity.IntentForResult toBind = shadowOf(login).getNextStartedActivityForResult();
        // The binding flow is started under request code 102.
        assertEquals(102, toBind.requestCode);

        // Binding reuses the parent registration screen, driven by the intent it was started with.
        AccountParentRegisterHuaLienActivity bind = Robolectric.buildActivity(AccountParentRegisterHuaLienActivity.class, toBind.intent).setup().get();
        ((EditText) bind.findViewById(R.id.phoneEdit)).setText("0912345678");
        ScreenViews.pause();
        bind.findViewById(R.id.sendBtn).performClick();
        // Sending the SMS code adds one app_register row, which the test waits for before entering
        // the code.
        AppTest.waitUntil(() -> server.rows("app_register").size() == 1);
        ((EditText) bind.findViewById(R.id.authcodeEdit)).setText("551200");
        ScreenViews.pause();
        // Confirms the code; success is shown as "裝置綁定成功" once the server replies.
        bind.findViewById(R.id.rightBtn).performClick();
        android.widget.TextView done = bind.findViewById(R.id.par_text);
        AppTest.waitUntil(() -> done.getText().toString().equals("裝置綁定成功"));
        bind.findViewById(R.id.loginBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        // The binding is saved by an app_register/update request whose method is addDevice.
        assertEquals("addDevice", server.requests().stream().filter(r -> r.path.endsWith("app_register/update")).findFirst().get().para.optString("method"));

        shadowOf(login).receiveResult(toBind.intent, Activity.RESULT_OK, shadowOf(bind).getResultIntent());
        // After the binding result, the login screen signs in again, so app_register/select is
        // requested a second time.
        AppTest.waitUntil(() -> server.requests().stream().filter(r -> r.path.endsWith("app_register/select")).count() == 2);
    }
}
