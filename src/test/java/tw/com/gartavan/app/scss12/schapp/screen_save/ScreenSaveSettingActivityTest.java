/*
 * Robolectric tests for the PIN screen lock. One test turns the lock on and off from the settings
 * page, and the other lets the home page start ScreenSaveService and unlocks the resulting PIN
 * screen. Both read the stored lock state back through ScreenSaveUtil. Each screen after the first
 * is built from the intent that the previous one started, since Robolectric does not launch
 * activities on its own.
 */
package tw.com.gartavan.app.scss12.schapp.screen_save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.base.ScreenSaveUtil;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.Screen;
import tw.com.gartavan.app.scss12.schapp.homepage.setting.SettingActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class ScreenSaveSettingActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("homepage");
    }

    /**
     * The PIN dialog shown last: a screen that an earlier test left open may show a dialog of its
     * own above it (e.g. its stand-in's refusal) while the main looper runs.
     */
    private static AlertDialog pinDialog() {
        return AppTest.dialog(AlertDialog.class, d -> d.findViewById(R.id.edittext) != null);
    }

    private static void enter(String pin) {
        // Types into the PIN dialog chosen by pinDialog(), so a dialog left by another screen is
        // never the one filled.
        AlertDialog dialog = pinDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText(pin);
        AppTest.waitUntil(() -> true);
    }

    private static String title() {
        return ((TextView) pinDialog().findViewById(R.id.tv_title)).getText().toString();
    }

    /** The teacher turns the PIN lock on in the settings (twice the same PIN) and off again with it. */
    @Test
    public void turnsLockOnAndOff() {
        HomePageNewActivity home = Screen.home(server, null);
        Screen.tap(Screen.drawer(home), "設定");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, Screen.started(SettingActivity.class)).setup().get();
        Screen.tap(settings.findViewById(R.id.settingRecyclerView), "密碼鎖定");
        ScreenSaveSettingActivity lock = Robolectric.buildActivity(ScreenSaveSettingActivity.class, Screen.started(ScreenSaveSettingActivity.class)).setup().get();
        Switch mode = lock.findViewById(R.id.switch1);
        assertFalse(mode.isChecked());

        // Turning the switch on asks for a new PIN, then for the same PIN again to check it.
        mode.performClick();
        assertEquals("輸入新密碼", title());
        enter("2468");
        assertEquals("驗證新密碼", title());
        enter("1357");
        // A different second PIN gives the mismatch toast. Entering 2468 once more is then enough
        // to turn the lock on.
        assertEquals("兩次輸入的新密碼不一樣", ShadowToast.getTextOfLatestToast());
        enter("2468");
        assertTrue(mode.isChecked());
        assertTrue(ScreenSaveUtil.shouldShowScreenSaver(lock));
        assertEquals("2468", ScreenSaveUtil.getScreenSavePassword(lock));

        // Turning the lock off asks for the current PIN. 0000 gives the 密碼錯誤 toast, and only 2468
        // turns the lock off.
        mode.performClick();
        assertEquals("輸入密碼", title());
        enter("0000");
        assertEquals("密碼錯誤", ShadowToast.getTextOfLatestToast());
        enter("2468");
        assertFalse(mode.isChecked());
        assertFalse(ScreenSaveUtil.isScreenSaveEnabled(lock));
    }

    /**
     * With the lock on, the home page starts the countdown service; once the start
     * time has passed it shows the PIN screen, which opens only with the right PIN.
     */
    @Test
    public void idleHomeLocksUntilPin() {
        Context context = RuntimeEnvironment.getApplication();
        // The lock and its PIN are written straight into storage, so the home page finds the lock
        // on as it starts.
        ScreenSaveUtil.setScreenSaveEnabled(context, true);
        ScreenSaveUtil.setScreenSavePassword(context, "1357");
        Screen.home(server, null);
        Intent service = shadowOf((Application) context).getNextStartedService();
        // The home page may start other services first. This loop skips them until
        // ScreenSaveService and stops with null if none was started.
        while (service != null && !service.getComponent().getClassName().equals(ScreenSaveService.class.getName())) {
            service = shadowOf((Application) context).getNextStartedService();
        }
        assertEquals(ScreenSaveService.class.getName(), service.getComponent().getClassName());
        // A non-empty start time must have been recorded by the time the home page is up.
        assertTrue(ScreenSaveUtil.getScreenSaveStartTime(context).length() > 0);

        // the user leaves the phone: the recorded start time passes
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("screen_save_time", "20000101000000").commit();
        // The service is created after the start time was moved into the past. Running the main
        // looper for one second then lets it start ScreenSaveActivity.
        Robolectric.buildService(ScreenSaveService.class, service).create();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent pinScreen = Screen.started(ScreenSaveActivity.class);
        org.robolectric.android.controller.ActivityController<ScreenSaveActivity> controller = Robolectric.buildActivity(ScreenSaveActivity.class, pinScreen).setup();
        ScreenSaveActivity pin = controller.get();
        // The keys 1, 2, 3, 4 give the wrong-PIN toast and leave the screen open. Pressing 1, 3,
        // 5, 7, the stored PIN, finishes it.
        for (int key : new int[]{R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4}) {
            pin.findViewById(key).performClick();
        }
        assertEquals("密碼錯誤", ShadowToast.getTextOfLatestToast());
        assertFalse(pin.isFinishing());
        for (int key : new int[]{R.id.tv_1, R.id.tv_3, R.id.tv_5, R.id.tv_7}) {
            pin.findViewById(key).performClick();
        }
        assertTrue(pin.isFinishing());
        // After the PIN screen is destroyed, screenSaveSuppressed must be false.
        controller.destroy();
        assertFalse(ScreenSaveUtil.screenSaveSuppressed);
    }
}
