/*
 * Drives the settings screen the way a user reaches it: it signs in against the local SchoolServer
 * loaded with the "homepage" data set, opens the home page's drawer, taps its settings entry and
 * builds SettingActivity from the intent that tap started. Each test then follows one path out of
 * the screen: the rows and the screens they start, the parent-account removal that ends in the
 * server's refusal, and the logout that sends its requests and restarts the app.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.account.AccountParentNewRelActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.CardManagerActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.DeviceManagerActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.MaintainAnnounceActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.Screen;
import tw.com.gartavan.app.scss12.schapp.screen_save.ScreenSaveSettingActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class SettingActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        // Every test here reads this one data set, so the rows, the greeting and the school number
        // asserted below all come from its files.
        return AppTest.server("homepage");
    }

    /** The settings the drawer opens, for the signed-in teacher. */
    static SettingActivity openSettings(SchoolServer server) {
        HomePageNewActivity home = Screen.home(server, null);
        Screen.tap(Screen.drawer(home), "設定");
        // The drawer tap only queues the intent; building the activity from it with setup() runs
        // create, start and resume, so its views exist before the tests look them up.
        return Robolectric.buildActivity(SettingActivity.class, Screen.started(SettingActivity.class)).setup().get();
    }

    /** The settings list the rows the teacher's programs allow, and each row opens its screen. */
    @Test
    public void rowsOpenTheirScreens() {
        SettingActivity settings = openSettings(server);
        View list = settings.findViewById(R.id.settingRecyclerView);
        // The announcement row's label is built from the app name, so the expected text follows
        // whatever the app_name resource holds.
        String announce = settings.getString(R.string.app_name) + "公告";
        List<String> rows = Screen.texts(list);
        for (String row : new String[]{"新增子女", "裝置管理", "自訂首頁卡片", announce, "密碼鎖定", "註銷家長帳號"}) {
            // The whole row list is the failure message, so a missing label shows next to the ones
            // that are present.
            assertTrue(rows.toString(), rows.contains(row));
        }
        assertEquals("Hello 王大明", ((android.widget.TextView) settings.findViewById(R.id.settingNameText)).getText().toString());

        Screen.tap(list, "裝置管理");
        Screen.started(DeviceManagerActivity.class);
        Screen.tap(list, "自訂首頁卡片");
        // The card row starts its screen for a result, and 912 is the request code that start is
        // checked to carry.
        assertEquals(912, shadowOf(settings).getNextStartedActivityForResult().requestCode);
        Screen.tap(list, announce);
        Screen.started(MaintainAnnounceActivity.class);
        Screen.tap(list, "密碼鎖定");
        Screen.started(ScreenSaveSettingActivity.class);
        Screen.tap(list, "新增子女");
        Intent child = Screen.started(AccountParentNewRelActivity.class);
        // The child-adding screen must receive the signed-in school number as the extra "schno".
        assertEquals("074601", child.getStringExtra("schno"));
    }

    /** A parent account can only be removed when the server removes it; otherwise the code's own refusal shows. */
    @Test
    public void removingParentAccountNeedsServer() {
        SettingActivity settings = openSettings(server);
        Screen.tap(settings.findViewById(R.id.settingRecyclerView), "註銷家長帳號");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refusal is shown only after the server's reply, so the test polls for the newest
        // dialog to carry the failure message instead of checking at once.
        AppTest.waitUntil(() -> "帳號註銷失敗".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Besides the message, the server's request log must hold a call to the delete endpoint.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("scss-app/app_register/delete")));
    }

    /** Logging out in the settings disables the token, removes this device and starts the app anew. */
    @Test
    public void logoutFromSettings() {
        SettingActivity settings = openSettings(server);
        settings.findViewById(R.id.logoutBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.started(MainActivity.class);
        // The server's log is polled until the device removal appears; only then are the token
        // request and the finishing screen checked.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("userdevice/delete")));
        assertTrue(server.requests().stream().anyMatch(r -> "disableAccessToken".equals(r.para.optString("method"))));
        assertTrue(settings.isFinishing());
    }
}
