/*
 * Tests how a parent turns on the signature password from the settings page. The home page opens
 * settings, a tap on the password entry opens the settings activity, and switching it on brings up
 * a password dialog. type enters digits and settles so that each entry's replies come back. The
 * test checks that a mismatched second entry keeps the password off, and that a matching one saves
 * both preference values and restarts the activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.setting.SettingActivity;

/** A parent sets the signature password (家長簽章密碼) for leave applications. */
@RunWith(RobolectricTestRunner.class)
public class StdLeaveSettingActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("absent");
    }

    private void type(String digits) {
        ((EditText) Screen.dialog().findViewById(R.id.pwd_input_view)).setText(digits);
        // settle lets the dialog act on the entry before the next assertion reads the dialog or
        // the preferences.
        Screen.settle();
    }

    @Test
    public void parentSetsSignaturePassword() {
        HomePageNewActivity home = Screen.home(server, "p0001");
        // An empty item with position -1 is enough for the home page to start the settings screen.
        home.onItemUpdated("setting", new org.json.JSONObject(), -1);
        Intent settingIntent = shadowOf(home).getNextStartedActivity();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settingIntent).setup().get();
        Screen.tap(Screen.root(setting), "家長簽章密碼");
        Intent intent = shadowOf(setting).getNextStartedActivity();
        assertEquals(StdLeaveSettingActivity.class.getName(), intent.getComponent().getClassName());

        StdLeaveSettingActivity activity = Robolectric.buildActivity(StdLeaveSettingActivity.class, intent).setup().get();
        // Turning the switch on opens a dialog asking for the new password.
        Screen.click(Screen.own(activity, R.id.switch1));
        assertTrue(Screen.shows(Screen.dialog(), "輸入新密碼"));
        type("2468");
        assertTrue(Screen.shows(Screen.dialog(), "驗證新密碼"));
        type("1357");
        // The second entry does not match the first, so a toast reports it and the preference
        // stays off.
        assertEquals("兩次輸入的新密碼不一樣", ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertFalse(prefs.getBoolean("STD_LEAVE_PASS_ENABLE", false));
        // This third entry matches the first one, so the password is saved.
        type("2468");
        assertTrue(prefs.getBoolean("STD_LEAVE_PASS_ENABLE", false));
        assertEquals("2468", prefs.getString("STD_LEAVE_PASS_VALUE", ""));
        // After saving, the activity starts itself again, which the intent checked here shows.
        Intent restarted = shadowOf(activity).getNextStartedActivity();
        assertEquals(StdLeaveSettingActivity.class.getName(), restarted.getComponent().getClassName());
    }
}
