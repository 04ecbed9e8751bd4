/*
 * Drives the Changhua county login screen under Robolectric against a local school server loaded
 * from the "account" data folder. openLogin reproduces the app's start: MainActivity starts
 * AccountServerActivity, which, with select_school switched off, finishes and starts
 * AccountLoginChangHuaActivity, and every test begins from the screen it returns. The tests then
 * cover a teacher's OPEN ID sign-in followed by a password sign-in, an error page reported through
 * the WebView's HTMLOUT bridge, and a parent's registration whose phone number comes back to the
 * login screen. message() reads the latest alert dialog's text for the error and registration
 * checks.
 */
package tw.com.gartavan.app.scss12.schapp.account.changhua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.SchoolApp;
import app.data.AccountRepository;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.account.AccountServerActivity;
import tw.com.gartavan.app.scss12.schapp.account.LoginPage;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;

/** The Changhua build: its package name picks this login screen when initial.json has login.select_school false. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginChangHuaActivityTest extends StandInTest {
    /**
     * Supplies the inherited server field that the registration test inspects, built from the
     * "account" data folder.
     */
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("account");
    }

    /** MainActivity, then AccountServerActivity as login.select_school false has it: the package picks the login screen. */
    static AccountLoginChangHuaActivity openLogin() {
        LoginPage.deviceId();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity starts its next screen later, so the test waits for a queued intent; peek
        // leaves it queued so getNextStartedActivity below can still take it.
        AppTest.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Must be set before AccountServerActivity is built, because that screen picks the login
        // screen while it is set up.
        SchoolApp.getInstance().setSelectSchool(false);
        AccountServerActivity server = Robolectric.buildActivity(AccountServerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // With select_school false, AccountServerActivity only forwards and closes itself.
        assertTrue(server.isFinishing());
        Intent login = shadowOf(server).getNextStartedActivity();
        // Confirms the package, not a school choice, led to the Changhua screen.
        assertEquals(AccountLoginChangHuaActivity.class.getName(), login.getComponent().getClassName());
        return Robolectric.buildActivity(AccountLoginChangHuaActivity.class, login).setup().get();
    }

    /** A teacher of the county signs in on the county app's own login screen; OPEN ID opens the county's sign-in page. */
    @Test
    public void teacherSignsInOnCountyApp() throws Exception {
        AccountLoginChangHuaActivity login = openLogin();
        login.findViewById(R.id.role_tea_open_id_layout).performClick();
        WebView page = login.findViewById(R.id.loginView);
        AppTest.waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        LoginPage.follow(page);
        String openId = shadowOf(page).getLastLoadedUrl();
        // The OPEN ID page is served by the local server; its address carries the sign-in
        // arguments in an args query parameter.
        assertTrue(openId.startsWith("http://127.0.0.1:18080/web-auth/app_loginop.jsp?args="));
        // The text after "args=" is URL-safe Base64 of a JSON object; indexOf finds the "a" of
        // "args=" and adding 5, the length of "args=", starts the substring at the encoded value.
        JSONObject args = new JSONObject(new String(Base64.decode(openId.substring(openId.indexOf("args=") + 5), Base64.URL_SAFE)));
        // The device id the screen sends must be the one LoginPage.deviceId() prepared before the
        // app started.
        assertEquals("9774d56d682e549c", args.getString("device_id"));
        // Closes the OPEN ID page so the same screen can go on to the account-and-password
        // sign-in.
        login.onCancel();

        // signIn returns the intent started once sign-in succeeds.
        Intent home = LoginPage.signIn(login, "t0001", "teach1234");
        assertEquals(HomePageNewActivity.class.getName(), home.getComponent().getClassName());
        // The signed-in account is stored in AccountRepository, whose identity comes from the
        // server's account data.
        assertEquals("A100000001", AccountRepository.getInstance(login).getAccount().getIdentity());
    }

    /** The county's sign-in page says the teacher has no duties yet; WebView hands the page to HTMLOUT on its own thread, and the screen tells the teacher. */
    @Test
    public void signInPageErrorIsShown() throws Exception {
        AccountLoginChangHuaActivity login = openLogin();
        login.findViewById(R.id.role_tea_open_id_layout).performClick();
        WebView page = login.findViewById(R.id.loginView);
        AppTest.waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The screen registers its bridge on the WebView under the name HTMLOUT; the test takes
        // that object to call it as page script would.
        AccountLoginChangHuaActivity.HtmlBridge bridge = (AccountLoginChangHuaActivity.HtmlBridge) shadowOf(page).getJavascriptInterface("HTMLOUT");
        // showHTML is called off the main thread, as WebView calls bridges, and join makes sure it
        // has returned before the dialog is checked.
        Thread script = new Thread(() -> bridge.showHTML("<html><body>職務未設定</body></html>"));
        script.start();
        script.join();
        AppTest.waitUntil(() -> true);
        // The page's "職務未設定" text is turned into this message for the teacher.
        assertEquals("親愛的老師，您好：\n\n新學期尚未設定任何職務，請聯繫貴校系統管理人員進行您的職務設定，以確保您可使用系統，謝謝。", message());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** A parent registers on the county app: town, school, class, seat, phone, SMS code, parent's name. */
    @Test
    public void parentRegistersOnCountyApp() {
        AccountLoginChangHuaActivity login = openLogin();
        login.findViewById(R.id.role_par_layout).performClick();
        login.findViewById(R.id.registbtn).performClick();
        // Confirms the dialog that tapping register opens before the policy step.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmBtn).performClick();
        LoginPage.acceptPolicy(login);
        // The registration screen is started for a result; its intent both builds that screen and
        // later carries the result back.
        ShadowActivity.IntentForResult toRegister = shadowOf(login).getNextStartedActivityForResult();
        AccountParentRegisterChanghuaActivity register = Robolectric.buildActivity(AccountParentRegisterChanghuaActivity.class, toRegister.intent).setup().get();
        // The registration screen loads its towns by itself; the test waits for the
        // addr_gencity/select request with country_id 10007 before tapping anything.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("addr_gencity/select")
                && "10007".equals(r.para.optString("country_id"))));
        AppTest.waitUntil(() -> true);
        ScreenViews.pause();
        register.findViewById(R.id.sendBtn).performClick();
        // Sending before a class is chosen stops at the "input class" prompt instead of
        // registering.
        assertEquals(register.getString(R.string.account_register_input_class), message());

        // Fills the form with this phone number and SMS code and sends it.
        LoginPage.register(register, server, "0933222111", "731005");
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // The first app_register row holds what the form sent: seat 07, the parent's name and the
        // SMS code.
        JSONObject row = server.rows("app_register").get(0);
        assertEquals("07", row.optString("seatno"));
        assertEquals("林媽媽", row.optString("parname"));
        assertEquals("731005", row.optString("authcode"));
        // Delivers the registration result to the login screen, which puts the registered phone
        // number into its phone field.
        shadowOf(login).receiveResult(toRegister.intent, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        assertEquals("0933222111", ((EditText) login.findViewById(R.id.phoneEdit)).getText().toString());
    }

    /**
     * String.valueOf turns a null message into the text "null" instead of throwing, so a missing
     * message fails the comparison rather than the helper.
     */
    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(shadowOf(dialog).getMessage());
    }
}
