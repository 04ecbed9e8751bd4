package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.account.AccountRoleActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class RoleManagerActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("homepage");
    }

    /** The role manager lists the account's roles; tapping the current one does nothing, another switches. */
    @Test
    public void listsRolesAndSwitches() {
        Screen.home(server, null);
        // as SettingActivity's "切換身分" row starts it
        RoleManagerActivity roles = Robolectric.buildActivity(RoleManagerActivity.class, new Intent()).setup().get();
        View list = roles.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> Screen.texts(list).contains("王小明家長"));
        assertTrue(Screen.texts(list).toString(), Screen.texts(list).contains("彰化縣立青山國民小學"));

        Screen.tap(list, "王小明家長");
        Intent change = Screen.started(AccountRoleActivity.class);
        assertEquals("1", change.getStringExtra("ca_index"));
        assertTrue(change.getBooleanExtra("changeRole", false));
        assertTrue(roles.isFinishing());
    }

    /** A role switch whose sign-in has expired for good asks the user to sign in again on the switch screen. */
    @Test
    public void expiredSignInIsToldOnTheSwitchScreen() throws Exception {
        Screen.home(server, null);
        server.expireAccessTokens();
        // the sign-in was renewed on another device, which used up this one's preauth token
        new java.net.URL(server.getBaseUrl() + "oauth_auth/service/oauth2/token?grant_type=preauth_token&preauth_token="
                + app.core.SchoolApp.getInstance().getPreauthToken()).openStream().close();
        AccountRoleActivity role = Robolectric.buildActivity(AccountRoleActivity.class,
                new Intent().putExtra("changeRole", true).putExtra("ca_index", "1")).setup().get();
        android.app.AlertDialog expired = AppTest.dialog(android.app.AlertDialog.class,
                d -> Screen.texts(d.getWindow().getDecorView()).contains(role.getString(R.string.auth_expired)));
        assertTrue(AppTest.shownBy(expired, role));
    }
}
