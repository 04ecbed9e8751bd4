package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.SchoolApp;
import app.data.AccountRepository;
import app.model.AccountData;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

@RunWith(RobolectricTestRunner.class)
public class AccountLoginActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("account");
    }

    /** A teacher picks county, district and school and signs in. */
    @Test
    public void teacherChoosesSchoolAndSignsIn() throws Exception {
        // startToHome runs the whole path from MainActivity through the role check and returns the
        // home page's intent.
        Intent home = LoginPage.startToHome("t0001", "teach1234");

        assertEquals(HomePageNewActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/074601/", SchoolApp.getInstance().getTargetUrlBase());
        AccountData account = AccountRepository.getInstance(SchoolApp.getInstance().getAppContext()).getAccount();
        assertEquals("074601", account.getSchno());
        assertEquals("A100000001", account.getIdentity());
        // The school list was asked for with the city_id of the county that was chosen.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("client_list/select") && "0701".equals(r.para.optString("city_id"))));
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("oauth_auth/service/oauth2/token")));
    }

    /** A district without schools says so; the login form checks the account, and a wrong password gets the server's refusal. */
    @Test
    public void schoolChoiceAndLoginRules() throws Exception {
        LoginPage.deviceId();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        AccountServerActivity choice = Robolectric.buildActivity(AccountServerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        GridView grid = choice.findViewById(R.id.gridView);
        AppTest.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // Cell 0 picks the county and cell 1 of the refreshed grid the district. That district has
        // no school in this data, so the dialog's message is the place names followed by the
        // no-school text.
        LoginPage.tap(grid, 0);
        LoginPage.tap(grid, 1);
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("彰化縣員林市" + choice.getString(R.string.account_server_no_school_data), message());

        AccountLoginActivity login = LoginPage.chooseSchool();
        login.findViewById(R.id.role_tea_layout).performClick();
        // With both fields empty the form asks for the account; once an account is set, it asks
        // for the password. Neither check sends a request.
        login.findViewById(R.id.loginbtn).performClick();
        assertEquals(login.getString(R.string.login_input_account), message());
        ((EditText) login.findViewById(R.id.accountedit)).setText("t0001");
        login.findViewById(R.id.loginbtn).performClick();
        assertEquals(login.getString(R.string.login_input_password), message());

        ((EditText) login.findViewById(R.id.passedit)).setText("wrong");
        login.findViewById(R.id.loginbtn).performClick();
        // The policy page comes before any sign-in request; accepting it lets the wrong password
        // reach the server.
        LoginPage.acceptPolicy(login);
        // The refusal comes with the server's reply, so it is polled for.
        AppTest.waitUntil(() -> message().equals(login.getString(R.string.api_auth_fail)));
        // A refused password never gets as far as the authorize request.
        assertTrue(server.requests().stream().noneMatch(r -> r.path.equals("oauth_auth/service/oauth2/authorize")));
    }

    /** A parent signs in with the phone number; this device is the password. */
    @Test
    public void parentSignsInWithPhone() throws Exception {
        AccountLoginActivity login = LoginPage.chooseSchool();
        login.findViewById(R.id.role_par_layout).performClick();
        // Choosing the parent role shows the register button.
        assertEquals(View.VISIBLE, login.findViewById(R.id.registbtn).getVisibility());
        ((EditText) login.findViewById(R.id.phoneEdit)).setText("0912345678");
        login.findViewById(R.id.loginbtn).performClick();

        Intent home = LoginPage.finishSignIn(login);
        assertEquals(HomePageNewActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("par", AccountRepository.getInstance(login).getAccount().getRole());
        JSONObject check = server.requests().stream().filter(r -> r.path.endsWith("app_register/select")).findFirst().get().para;
        assertEquals("0912345678", check.optString("phone"));
        // The registration check sends both the phone and the device id, which serves as the
        // parent's password.
        assertEquals("9774d56d682e549c", check.optString("deviceid"));
    }

    /** A parent's phone must be a mobile number; a student account has no role this app serves. */
    @Test
    public void parentPhoneAndRoleRules() throws Exception {
        AccountLoginActivity login = LoginPage.chooseSchool();
        login.findViewById(R.id.role_par_layout).performClick();
        ((EditText) login.findViewById(R.id.phoneEdit)).setText("02123");
        login.findViewById(R.id.loginbtn).performClick();
        // A number that is not a mobile number is refused before any request, with the cellphone
        // message.
        assertEquals(login.getString(R.string.account_register_input_correct_cellphone), message());

        // onCancel steps back from the parent panel to the role choice.
        login.onCancel();
        assertTrue(login.findViewById(R.id.role_tea_layout).isShown());
        login.findViewById(R.id.role_tea_layout).performClick();
        ((EditText) login.findViewById(R.id.accountedit)).setText("s0001");
        ((EditText) login.findViewById(R.id.passedit)).setText("stud1234");
        login.findViewById(R.id.loginbtn).performClick();
        LoginPage.acceptPolicy(login);
        // A student account passes the login and the policy but fails the role check, which shows
        // a dialog and stores no account.
        AccountRoleActivity role = LoginPage.toRoleCheck(login);
        // The dialog follows the role screen's reply, so the wait requires it to be showing and
        // not merely created.
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(message().contains("使用教師登入，但此身份非教師、家長、志工。"));
        assertTrue(AccountRepository.getInstance(role).getAccount() == null);
    }

    /** A teacher's login panel shows without the parent's phone input; one back shows the role choice again. */
    @Test
    public void teacherPanelHidesParentInput() {
        AccountLoginActivity login = LoginPage.chooseSchool();
        login.findViewById(R.id.role_tea_layout).performClick();
        assertTrue(login.findViewById(R.id.teaLayout).isShown());
        assertFalse(login.findViewById(R.id.phoneEdit).isShown());

        login.onCancel();
        assertTrue(login.findViewById(R.id.role_tea_layout).isShown());
        assertFalse(login.findViewById(R.id.teaLayout).isShown());
    }

    /** A parent accepts the policy and registers with the child's class, seat and an SMS code. */
    @Test
    public void parentRegistersAccount() throws Exception {
        AccountLoginActivity login = LoginPage.chooseSchool();
        login.findViewById(R.id.role_par_layout).performClick();
        login.findViewById(R.id.registbtn).performClick();
        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        // The register button first shows a dialog; its confirm button leads on to the policy
        // page.
        check.findViewById(R.id.confirmBtn).performClick();
        LoginPage.acceptPolicy(login);
        // After the policy, the register screen is started for result, carrying the chosen
        // school's number.
        ShadowActivity.IntentForResult toRegister = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(AccountParentRegisterActivity.class.getName(), toRegister.intent.getComponent().getClassName());
        assertEquals("074601", toRegister.intent.getStringExtra("schno"));

        AccountParentRegisterActivity register = Robolectric.buildActivity(AccountParentRegisterActivity.class, toRegister.intent).setup().get();
        // The register screen loads its lists from the server when it is built. The wait is for
        // the request with country_id, and one more idle delivers its reply.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("addr_gencity/select") && r.para.has("country_id")));
        AppTest.waitUntil(() -> true);
        // Tapping the school name opens a list dialog. After item 0, the wait for the next dialog
        // by its title makes sure the second choice lands on the school list and not on the first
        // dialog.
        register.findViewById(R.id.schnameText).performClick();
        choose(0);
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && "請選擇學校".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        choose(0);
        Spinner classes = register.findViewById(R.id.clsSpinner);
        // The class spinner fills only after the school is chosen; this data gives it two entries.
        AppTest.waitUntil(() -> classes.getAdapter() != null && classes.getAdapter().getCount() == 2);
        ((Spinner) register.findViewById(R.id.noSpinner)).setSelection(4);
        ((EditText) register.findViewById(R.id.phoneText)).setText("0933222111");
        ScreenViews.pause();
        register.findViewById(R.id.sendBtn).performClick();
        TextView tip = register.findViewById(R.id.tipText);
        // The tip text changes once the SMS request is answered, so it marks the code as sent.
        AppTest.waitUntil(() -> tip.getText().toString().startsWith("*若未收到簡訊"));
        ((EditText) register.findViewById(R.id.codeText)).setText("482913");
        register.findViewById(R.id.nextBtn).performClick();
        TextView next = register.findViewById(R.id.nextBtn);
        // Once the code is accepted the next button's label changes, and a second click finishes
        // the screen with RESULT_OK.
        AppTest.waitUntil(() -> next.getText().toString().equals("立即登入"));
        next.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        JSONObject row = server.rows("app_register").get(0);
        assertEquals("0933222111", row.optString("phone"));
        assertEquals("101", row.optString("classno"));
        assertEquals("5", row.optString("seatno"));
        assertEquals("482913", row.optString("authcode"));
        // Handing the register result to the login screen fills its phone field with the new
        // number.
        shadowOf(login).receiveResult(toRegister.intent, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        assertEquals("0933222111", ((EditText) login.findViewById(R.id.phoneEdit)).getText().toString());
    }

    /** Declining the policy keeps it for the next login and signs nobody in. */
    @Test
    public void declinedPolicyStopsLogin() throws Exception {
        AccountLoginActivity login = LoginPage.chooseSchool();
        login.findViewById(R.id.role_tea_layout).performClick();
        ((EditText) login.findViewById(R.id.accountedit)).setText("t0001");
        ((EditText) login.findViewById(R.id.passedit)).setText("teach1234");
        login.findViewById(R.id.loginbtn).performClick();
        // Pressing login with both fields filled starts the policy page for result before any
        // sign-in request.
        ShadowActivity.IntentForResult policy = shadowOf(login).getNextStartedActivityForResult();
        AccountPolicySchoolActivity page = Robolectric.buildActivity(AccountPolicySchoolActivity.class, policy.intent).setup().get();
        page.findViewById(R.id.backBtn).performClick();
        // The back button cancels the page, and its result is handed to the login screen by hand.
        shadowOf(login).receiveResult(policy.intent, shadowOf(page).getResultCode(), null);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        // policy_login_first stays true, so the policy is asked for again at the next login.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("policy_login_first", false));
        AppTest.waitUntil(() -> true);
        // No exchange request shows that the login stopped at the policy.
        assertTrue(server.requests().stream().noneMatch(r -> r.path.endsWith("oauth_auth/service/exchange")));
    }

    /** "forgot password" opens the school's password page. */
    @Test
    public void forgotPasswordOpensSchoolPage() {
        AccountLoginActivity login = LoginPage.chooseSchool();
        login.findViewById(R.id.role_tea_layout).performClick();
        login.findViewById(R.id.forgetBtn).performClick();
        // The page is an ACTION_VIEW of the school's base URL plus a fixed path, and the login
        // screen stays open.
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://127.0.0.1:18080/074601/web-sso/rest/Redirect/retrive/password/page", page.getDataString());
        assertFalse(login.isFinishing());
    }

    /**
     * The latest alert dialog's message, or "" when there is no dialog or no message, so callers
     * can use equals without null checks, even while polling.
     */
    static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Clicks an item in the latest alert dialog's list, then idles once so the click's work, and
     * any dialog it opens, runs.
     */
    static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AppTest.waitUntil(() -> true);
    }
}
