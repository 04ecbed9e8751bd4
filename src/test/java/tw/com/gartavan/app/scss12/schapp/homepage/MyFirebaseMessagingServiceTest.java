/*
 * Follows a push message from arrival to the screen it names. Firebase data is handed straight to
 * the service, which must post a notification and raise the badge count. Tapping the notification
 * must start the app, and the app must pass the message from MainActivity to the home page, then
 * to the message detail, and on to the module's screen. Each hop is built by hand from the intent
 * the one before started.
 */
package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.models.maintain.MaintainActivity;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroDetailActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class MyFirebaseMessagingServiceTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("homepage");
    }

    /**
     * A push while the app is closed shows a notification and counts
     * the badge; tapping it starts the app, which opens the message and the screen it points to.
     */
    @Test
    public void pushIsShownAndOpensItsScreen() {
        Context app = RuntimeEnvironment.getApplication();
        Screen.home(server, null);
        // Resetting singletons and dropping earlier starts makes the push arrive as if the app
        // were closed. Only starts caused from here on are seen.
        AppTest.resetSingletons();
        Screen.clearStarts();

        Map<String, String> data = new HashMap<>();
        data.put("title", "設備報修通知");
        data.put("body", "您的報修已派工");
        data.put("messageid", "31");
        data.put("module", "web-maintain");
        data.put("action", "main");
        data.put("schno", "074601");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The data map is the whole message. The service reads title, body, messageid, module,
        // action and schno from it.
        service.onMessageReceived(new RemoteMessage.Builder("school-server").setData(data).build());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 31, the same number as the message's messageid.
        Notification shown = shadowOf(notifications).getNotification(31);
        assertEquals("設備報修通知", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("您的報修已派工", shown.extras.getString(Notification.EXTRA_TEXT));
        // the home page counted one unread message; the push adds one
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("badgenumber", 0));
        // The notification's tap is a PendingIntent, so the intent it would send is read back from
        // it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        Robolectric.buildActivity(MainActivity.class, tap).setup();
        // The home page must be started with the notification flag, which makes it go on to the
        // message.
        Intent home = Screen.started(HomePageNewActivity.class);
        assertTrue(home.getBooleanExtra("notification", false));
        Robolectric.buildActivity(HomePageNewActivity.class, home).setup();
        Intent detail = Screen.started(QualaTroDetailActivity.class);
        assertEquals("31", detail.getStringExtra("messageid"));
        QualaTroDetailActivity message = Robolectric.buildActivity(QualaTroDetailActivity.class, detail).setup().get();
        // Opening the message must in turn start the repair screen named by its web-maintain
        // module.
        Screen.started(MaintainActivity.class);
        assertTrue(Screen.texts(message.getWindow().getDecorView()).contains("請於七點半到校。"));
        // optInt reads the id as a number. The first appmessage/select request with an id must ask
        // for 31.
        assertEquals(31, server.requests().stream().filter(r -> r.path.endsWith("appmessage/select") && r.para.has("id"))
                .findFirst().get().para.optInt("id"));
    }
}
