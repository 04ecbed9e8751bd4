/*
 * Robolectric tests in which a signed-in teacher adds a child on three screen variants: the
 * settings screen, the new-style screen, and the New Taipei screen. Each test signs in through
 * Screen.home against the "homepage" data and then waits on the count of app_register rows the
 * server has recorded. The count reaching 2 marks the SMS send and reaching 3 marks the accepted
 * code. A last tap then finishes the screen. The row at index 2 holds the child's class, seat and
 * code. Every test runs on a 411dp by 2400dp screen configuration.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.data.UserRoleCache;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.account.hualien.AccountParentNewRelNewStyleActivity;
import tw.com.gartavan.app.scss12.schapp.account.newtaipei.AccountParentNewRelNewActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.Screen;
import tw.com.gartavan.app.scss12.schapp.homepage.setting.SettingActivity;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class AccountParentNewRelActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("homepage");
    }

    /**
     * A signed-in teacher adds a child from the settings: the phone is the account's
     * own, the class and seat are chosen, the SMS code confirms, and the new roles are kept.
     */
    @Test
    public void teacherAddsChild() throws Exception {
        // Screen.home signs in against the server and returns the home page; the drawer and
        // settings taps below depend on that session.
        HomePageNewActivity home = Screen.home(server, null);
        Screen.tap(Screen.drawer(home), "設定");
        // Screen.started hands over the intent the drawer tap started, and the settings screen is
        // built from it.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, Screen.started(SettingActivity.class)).setup().get();
        Screen.tap(settings.findViewById(R.id.settingRecyclerView), "新增子女");
        AccountParentNewRelActivity add = Robolectric.buildActivity(AccountParentNewRelActivity.class,
                Screen.started(AccountParentNewRelActivity.class)).setup().get();
        Spinner classes = add.findViewById(R.id.clsSpinner);
        // The class list arrives from the server, so the test waits until the spinner holds both
        // classes before choosing one.
        AppTest.waitUntil(() -> classes.getAdapter() != null && classes.getAdapter().getCount() == 2);
        TextView locked = add.findViewById(R.id.phoneText_unable);
        // The phone is the account's own, so it is shown in the read-only text and the editable
        // field is disabled.
        AppTest.waitUntil(() -> "0912000001".equals(locked.getText().toString()));
        assertFalse(add.findViewById(R.id.phoneText).isEnabled());

        // Class position 1 and seat position 2 are what later show up as classno "102" and seatno
        // "3" in the recorded row.
        classes.setSelection(1);
        ((Spinner) add.findViewById(R.id.noSpinner)).setSelection(2);
        ScreenViews.pause();
        add.findViewById(R.id.sendBtn).performClick();
        // A second app_register row shows that the SMS send has been recorded.
        AppTest.waitUntil(() -> server.rows("app_register").size() == 2);
        ScreenViews.pause();
        // An empty code must only raise the prompt to enter the code and send nothing.
        add.findViewById(R.id.nextBtn).performClick();
        assertEquals(add.getString(R.string.account_register_input_verify_code), AccountLoginActivityTest.message());
        ((EditText) add.findViewById(R.id.codeText)).setText("905512");
        add.findViewById(R.id.nextBtn).performClick();
        AppTest.waitUntil(() -> server.rows("app_register").size() == 3);
        // The condition is already true; as elsewhere in these tests, this lets the screen take in
        // the reply before the final tap.
        AppTest.waitUntil(() -> true);
        add.findViewById(R.id.nextBtn).performClick();
        // The final tap ends the screen; waiting on isFinishing shows the flow completed.
        AppTest.waitUntil(add::isFinishing);

        // The third row is the child registration: the chosen class and seat, the typed code, and
        // the idno sent with it.
        JSONObject child = server.rows("app_register").get(2);
        assertEquals("102", child.optString("classno"));
        assertEquals("3", child.optString("seatno"));
        assertEquals("905512", child.optString("authcode"));
        assertEquals("A100000001", child.optString("idno"));
        // The locally cached roles must now include a parent role beside the teacher's.
        assertTrue(UserRoleCache.getInstance(add).findAll().stream().anyMatch(r -> "par".equals(r.getRole())));
    }

    /** Kinmen and Hualien builds: the same steps on the new-style screen the settings open there. */
    @Test
    public void teacherAddsChildOnNewStyleScreen() {
        // Only the sign-in is needed; the screen is started directly with the intent below, not
        // through the settings.
        Screen.home(server, null);
        // as SettingActivity.openAddChild starts it for the kinmen and hualien packages
        Intent start = new Intent().putExtra("schno", "074601").putExtra("schname", "彰化縣立青山國民小學");
        AccountParentNewRelNewStyleActivity add = Robolectric.buildActivity(AccountParentNewRelNewStyleActivity.class, start).setup().get();
        Spinner classes = add.findViewById(R.id.clsSpinner);
        // The same class list of two is awaited before sending; no class or seat is chosen here,
        // so only the code is checked.
        AppTest.waitUntil(() -> classes.getAdapter() != null && classes.getAdapter().getCount() == 2);
        ScreenViews.pause();
        add.findViewById(R.id.sendBtn).performClick();
        AppTest.waitUntil(() -> server.rows("app_register").size() == 2);
        ((EditText) add.findViewById(R.id.codeText)).setText("118203");
        ScreenViews.pause();
        // Next submits the code; a third row marks it accepted.
        add.findViewById(R.id.nextBtn).performClick();
        AppTest.waitUntil(() -> server.rows("app_register").size() == 3);
        AppTest.waitUntil(() -> true);
        ScreenViews.pause();
        // The last next ends the screen.
        add.findViewById(R.id.nextBtn).performClick();
        AppTest.waitUntil(add::isFinishing);
        assertEquals("118203", server.rows("app_register").get(2).optString("authcode"));
    }

    /** New Taipei build: the class from the picker, the seat typed in, the SMS code. */
    @Test
    public void teacherAddsChildOnNewTaipeiScreen() {
        Screen.home(server, null);
        Intent start = new Intent().putExtra("schno", "074601").putExtra("schname", "彰化縣立青山國民小學");
        AccountParentNewRelNewActivity add = Robolectric.buildActivity(AccountParentNewRelNewActivity.class, start).setup().get();
        TextView classText = add.findViewById(R.id.classText);
        // The class text fills with the first class on its own once the list arrives; the seat is
        // then typed, not picked.
        AppTest.waitUntil(() -> "一年一班".equals(classText.getText().toString()));
        ((EditText) add.findViewById(R.id.seatnoEdit)).setText("4");
        ScreenViews.pause();
        add.findViewById(R.id.sendBtn).performClick();
        AppTest.waitUntil(() -> server.rows("app_register").size() == 2);
        ((EditText) add.findViewById(R.id.authcodeEdit)).setText("640022");
        ScreenViews.pause();
        // On this layout rightBtn submits the code and loginBtn ends the flow.
        add.findViewById(R.id.rightBtn).performClick();
        AppTest.waitUntil(() -> server.rows("app_register").size() == 3);
        AppTest.waitUntil(() -> true);
        ScreenViews.pause();
        add.findViewById(R.id.loginBtn).performClick();
        AppTest.waitUntil(add::isFinishing);
        JSONObject child = server.rows("app_register").get(2);
        assertEquals("640022", child.optString("authcode"));
        // classno "101" is the class the picker preset, unlike the "102" chosen by spinner in the
        // first test.
        assertEquals("101", child.optString("classno"));
    }
}
