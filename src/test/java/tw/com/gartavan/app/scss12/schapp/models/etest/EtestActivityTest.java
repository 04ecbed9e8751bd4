/*
 * Checks how the etest screen signs a user in to the exam site shown in its WebView.
 * ModuleTestKit.open prepares the Intent for the given user, and loaded reads back the last URL
 * the WebView loaded through its Robolectric shadow. For t0001 the screen first exchanges the
 * app's access token at oauth_auth/service/token_exchange and then loads Login.do with the
 * returned uuid; for t0002 it opens the site's own login page and makes no exchange.
 */
package tw.com.gartavan.app.scss12.schapp.models.etest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.SchoolApp;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;

@RunWith(RobolectricTestRunner.class)
public class EtestActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("etest");
    }

    private EtestActivity open(String username) {
        Intent intent = ModuleTestKit.open(server, username, "etest");
        return Robolectric.buildActivity(EtestActivity.class, intent).setup().get();
    }

    private static String loaded(EtestActivity etest) {
        // Null until the WebView has loaded something, which is why the wait checks for null
        // first.
        return shadowOf((WebView) etest.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** The user's token is exchanged for a one-time secret that signs them in to the exam site. */
    @Test
    public void exchangesTokenAndOpensExamSite() {
        EtestActivity etest = open("t0001");
        AppTest.waitUntil(() -> loaded(etest) != null && loaded(etest).contains("Login.do"));
        SchoolServer.Request exchange = server.requests().stream()
                .filter(r -> r.path.equals("oauth_auth/service/token_exchange")).findFirst().get();
        assertEquals(SchoolApp.getInstance().getAccessToken(), exchange.para.optString("access_token"));
        // The uuid must be exactly forty lowercase hex characters, followed by caindex=0.
        assertTrue(loaded(etest).matches("http://127\\.0\\.0\\.1:18080/074601/Login\\.do\\?method=app&uuid=[0-9a-f]{40}&caindex=0"));
    }

    /** An identity outside the national-ID format goes to the exam login page; a refused exchange shows the server's message. */
    @Test
    public void otherIdentityLogsInOnSiteAndRefusalIsShown() {
        EtestActivity etest = open("t0002");
        // No wait is needed because this URL is already loaded when setup returns, and no
        // token_exchange request is made for this user.
        assertEquals("http://127.0.0.1:18080/074601/jsp/app-etest/pub/index_login.jsp?is_app=1", loaded(etest));
        assertFalse(server.requests().stream().anyMatch(r -> r.path.endsWith("token_exchange")));

        Intent intent = ModuleTestKit.open(server, "t0001", "etest");
        // The tokens expire after the Intent is built but before the screen starts, so the
        // exchange itself is refused.
        server.expireAccessTokens();
        EtestActivity refused = Robolectric.buildActivity(EtestActivity.class, intent).setup().get();
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && refused.getString(R.string.api_auth_fail).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The same alert has the error string as its title and api_auth_fail as its message.
        assertEquals(refused.getString(R.string.error), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }
}
