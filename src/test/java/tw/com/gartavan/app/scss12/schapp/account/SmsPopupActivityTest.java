/*
 * Checks how an agency login ends. A start time saved in preferences more than thirty minutes ago
 * makes the home page start AgencyService. Creating that service leads to SmsPopupActivity, whose
 * notice must be confirmed. Afterwards the app returns to MainActivity, the server has received a
 * disableAccessToken call and a userdevice/delete call, and the token held by SchoolApp is empty.
 * The second test opens the popup with the server already stopped and checks that the local token
 * is still cleared.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.core.SchoolApp;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.Screen;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class SmsPopupActivityTest extends StandInTest {
    /**
     * Both tests use the server built from the "homepage" set; the assertions read the requests it
     * records.
     */
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("homepage");
    }

    /** 30 minutes after an agency (越位) login the session is closed and the app starts anew. */
    @Test
    public void agencyLoginEndsAfterThirtyMinutes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The stamp has minute precision, and it is taken 31 minutes back rather than 30, so
        // cutting off the seconds still leaves it past the limit. For example, at 10:45:30 the
        // stamp ends in "1014", which is 31 whole minutes earlier.
        String started = new SimpleDateFormat("yyyyMMddHHmm", Locale.TAIWAN).format(new Date(System.currentTimeMillis() - 31 * 60 * 1000L));
        // commit() writes before it returns, so both values are stored before Screen.home opens
        // the home page that reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_agency", true).putString("agency_time", started).commit();
        Screen.home(server, null);
        // The queue of started services is read only after the home page has sent its log_record
        // request.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "log_record".equals(r.para.optString("method"))));
        // Each call removes the oldest started-service intent. Other services can be queued ahead
        // of AgencyService, so the loop skips them until it reaches it.
        Intent service = shadowOf(app).getNextStartedService();
        while (!service.getComponent().getClassName().equals(AgencyService.class.getName())) {
            service = shadowOf(app).getNextStartedService();
        }
        // The token is captured now because the flow empties it, and the test later compares it
        // with the token sent in disableAccessToken.
        String token = SchoolApp.getInstance().getAccessToken();

        // Creating the service with the intent the app sent is what the next line expects to have
        // started SmsPopupActivity; Screen.started returns that intent.
        Robolectric.buildService(AgencyService.class, service).create();
        Intent popup = Screen.started(SmsPopupActivity.class);
        Robolectric.buildActivity(SmsPopupActivity.class, popup).setup();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("越位登入30分鐘時間到", String.valueOf(shadowOf(notice).getMessage()));
        // Confirming the notice is the step that closes the session and restarts the app.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Screen.started(MainActivity.class);
        // findFirst().get() throws when no such request was recorded, so it also asserts that the
        // call was made.
        JSONObject disabled = server.requests().stream().filter(r -> "disableAccessToken".equals(r.para.optString("method"))).findFirst().get().para;
        assertEquals(token, disabled.optString("access_token"));
        JSONObject removed = server.requests().stream().filter(r -> r.path.endsWith("userdevice/delete")).findFirst().get().para;
        assertEquals("9774d56d682e549c", removed.optString("deviceid"));
        assertEquals("http://127.0.0.1:18080/074601/", removed.optString("domain"));
        assertTrue(SchoolApp.getInstance().getAccessToken().isEmpty());
    }

    /** When the server cannot be reached, the closed agency session still clears the account and starts anew. */
    @Test
    public void agencyLoginEndsWithoutServer() {
        // No agency preferences are set here; the popup is built directly from an empty intent
        // after the server is stopped.
        Screen.home(server, null);
        server.stop();
        Robolectric.buildActivity(SmsPopupActivity.class).setup();
        // The positive button must still lead to MainActivity and an empty token, even though
        // every server call now fails.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Screen.started(MainActivity.class);
        assertTrue(SchoolApp.getInstance().getAccessToken().isEmpty());
    }
}
