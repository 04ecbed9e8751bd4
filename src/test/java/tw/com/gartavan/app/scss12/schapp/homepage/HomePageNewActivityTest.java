package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import app.core.SchoolApp;
import app.data.AccountRepository;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.account.AccountRoleActivity;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.homepage.guide.GuideActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.setting.SettingActivity;
import tw.com.gartavan.app.scss12.schapp.models.dailymgt.DailymgtNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.maintain.MaintainActivity;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroDetailActivity;

/** A tall phone screen, so that the home page's lists lay out all their rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class HomePageNewActivityTest extends StandInTest {
    /**
     * Each test gets the server seeded under "homepage". The assertions read its recorded requests
     * and stored rows.
     */
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("homepage");
    }

    /**
     * Both helpers pass through to Screen, so the shared sign-in and drawer lookup live in one
     * place.
     */
    static HomePageNewActivity openHome(SchoolServer server, Intent extras) {
        return Screen.home(server, extras);
    }

    static View drawer(HomePageNewActivity page) {
        return Screen.drawer(page);
    }

    /** The home page shows the school's programs and today's cards (the leave info's departments and counts among them), and opens them. */
    @Test
    public void homeShowsProgramsAndCardsAndOpensThem() {
        HomePageNewActivity page = openHome(server, null);
        View cards = page.findViewById(R.id.recyclerView);
        // Cards arrive asynchronously, so a known card title is awaited before any text is read.
        AppTest.waitUntil(() -> Screen.texts(cards).contains("期末校務會議"));
        List<String> shown = Screen.texts(cards);
        assertTrue(shown.toString(), shown.contains("明天校外教學請準時集合"));
        // The time line is built from the start and end times, the app's own "at" string and the
        // place. The expected value is formed from the same string resource, so it follows the
        // app's language.
        assertTrue(shown.contains("今日 14:00 至 16:00" + page.getString(R.string.homepage_at) + "會議室"));
        // The leave info's department counts load separately from the other cards, so they get
        // their own wait.
        AppTest.waitUntil(() -> Screen.texts(cards).containsAll(Arrays.asList("教務處:1", "學務處:2")));

        Screen.tap(cards, "明天校外教學請準時集合");
        // Tapping a message card must open its detail with the message's id as a string extra.
        assertEquals("31", Screen.started(QualaTroDetailActivity.class).getStringExtra("messageid"));

        Screen.tap(drawer(page), "應用");
        View grid = Screen.apps(page);
        List<String> programs = Screen.texts(grid);
        for (String name : new String[]{"訊息通知", "行事曆", "學生出缺席", "教職員請假", "午餐", "設備報修"}) {
            assertTrue(programs.toString(), programs.contains(name));
        }
        // Called before the grid tap, as every grid tap in these tests is.
        ScreenViews.pause();
        Screen.tap(grid, "行事曆");
        assertEquals("dailymgt", Screen.started(DailymgtNewActivity.class).getStringExtra("prog_name_en"));
        // Opening a program must also log it. The log request's progid must match the prog_name_en
        // sent with the started screen.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("appmodulelog/insert")
                && "dailymgt".equals(r.para.optString("progid"))));
    }

    /** Where punching needs the school's network, a phone outside it gets no punch key. */
    @Test
    public void punchKeyNeedsSchoolNetwork() throws Exception {
        HomePageNewActivity page = openHome(server, null);
        // Feeds a punch-card reply straight to the page's callback, with the network limit on and
        // the phone marked as outside, instead of going through the server.
        page.onSuccess(new JSONArray("[{\"setting\": {\"punch_card\": \"1\", \"mil\": \"0\", \"punch_card_ip_limit\": \"1\"},"
                + " \"is_internal_ip\": false}]"), "getPunchCard", new JSONObject());
        // No hot key with this prog_name_en may be left in the app's list.
        assertTrue(SchoolApp.getInstance().getHotKeyList().stream()
                .noneMatch(key -> "app-staff-attendance".equals(key.optString("prog_name_en"))));
    }

    /** A sign-in program of the grid asks the school server for a one-time sign-in and opens the outside site with it. */
    @Test
    public void signInProgramOpensOutsideSite() {
        HomePageNewActivity page = openHome(server, null);
        ScreenViews.pause();
        Screen.tap(Screen.apps(page), "親師生平台");
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("qrcode_sso/insert")
                && "ntpc_sso_login".equals(r.para.optString("method"))));
        // A one-slot array lets the lambda keep the last VIEW start it saw. Starts of other kinds
        // are passed over and leave the slot unchanged.
        Intent[] site = new Intent[1];
        AppTest.waitUntil(() -> {
            Intent next = shadowOf(page).getNextStartedActivity();
            site[0] = next != null && Intent.ACTION_VIEW.equals(next.getAction()) ? next : site[0];
            return site[0] != null;
        });
        // The outside site must be opened with the token the server returned from the one-time
        // sign-in request.
        assertTrue(site[0].getDataString().endsWith("login.aspx?access_token=sso-7f3a"));
    }

    /** The school's ad banner shows on the home page; a tap is counted and opens the screen it links to. */
    @Test
    public void adBannerTapIsCountedAndOpensLink() {
        HomePageNewActivity page = openHome(server, null);
        View banner = page.findViewById(R.id.banner);
        // The banner can be visible before its image view exists, so both are awaited before the
        // click.
        AppTest.waitUntil(() -> banner.getVisibility() == View.VISIBLE && banner.findViewById(R.id.img_pic) != null);
        banner.findViewById(R.id.img_pic).performClick();
        Screen.started(MaintainActivity.class);
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("record/insert")
                && "advertisement_click".equals(r.para.optString("op_code"))));
        // get(0) expects the click to be the first record row stored in this run.
        assertEquals("ad-1", server.rows("record").get(0).optJSONObject("op_data").optString("uuid"));
    }

    /** With beacon punching on, the home page shows the beacon card, which opens the beacon sign-in. */
    @Test
    public void beaconCardOpensSignIn() {
        // Permissions are granted before the page is built. The card is then awaited until it is
        // both visible and holds a click listener.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT);
        HomePageNewActivity page = openHome(server, null);
        View card = page.findViewById(R.id.ibeaconCardview);
        AppTest.waitUntil(() -> card.getVisibility() == View.VISIBLE && card.hasOnClickListeners());
        card.performClick();
        Screen.started(tw.com.gartavan.app.scss12.schapp.models.absent.BLESignActivity.class);
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("ibeacon/select")));
    }

    /** The hot keys open the staff leave, student leave and repair screens the teacher may use; 教師請假 is touched where its word shows. */
    @Test
    public void hotKeysOpenTheirScreens() {
        HomePageNewActivity page = openHome(server, null);
        View keys = page.findViewById(R.id.hotKeyLayout);
        AppTest.waitUntil(() -> Screen.texts(keys).contains("設備報修"));
        // All three keys must show once the last one has appeared.
        assertTrue(Screen.texts(keys).containsAll(java.util.Arrays.asList("教師請假", "學生請假", "設備報修")));
        Screen.tap(keys, "設備報修");
        // The repair key must open the repair screen in its "add" model.
        assertEquals("add", Screen.started(MaintainActivity.class).getStringExtra("model"));
        Screen.tap(keys, "學生請假");
        Screen.started(tw.com.gartavan.app.scss12.schapp.models.absent.StdLeaveSelectClsStdActivity.class);
        View leave = Screen.find(keys, "教師請假");
        // The key is scrolled into view first, because touchAt touches it where it sits on screen
        // rather than calling its click listener.
        leave.requestRectangleOnScreen(new Rect(0, 0, leave.getWidth(), leave.getHeight()), true);
        ScreenViews.touchAt(page, leave);
        Screen.started(tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentApply.class);
        // One module log per key tapped: three requests whose progname is a text shown in the key
        // layout.
        AppTest.waitUntil(() -> server.requests().stream().filter(r -> r.path.endsWith("appmodulelog/insert")
                && Screen.texts(keys).contains(r.para.optString("progname"))).count() == 3);
    }

    /** The drawer's role switch lists the account's roles and switches to the one tapped. */
    @Test
    public void drawerSwitchesRole() {
        HomePageNewActivity page = openHome(server, null);
        drawer(page).findViewById(R.id.img_switch_role).performClick();
        AlertDialog roles = ShadowAlertDialog.getLatestAlertDialog();
        // The role list fills in after the dialog opens, so more than one text is awaited before
        // tapping.
        AppTest.waitUntil(() -> Screen.texts(roles.getWindow().getDecorView()).size() > 1);
        Screen.tap(roles.getWindow().getDecorView(), "王小明家長");
        Intent change = Screen.started(AccountRoleActivity.class);
        assertTrue(change.getBooleanExtra("changeRole", false));
        // The tapped role must be passed as ca_index "1", with changeRole set.
        assertEquals("1", change.getStringExtra("ca_index"));
    }

    /** Logging out from the drawer disables the token, removes the device and starts the app anew. */
    @Test
    public void drawerLogoutSignsOut() {
        HomePageNewActivity page = openHome(server, null);
        // The token is read before logout, so the disable request can be checked against it.
        String token = SchoolApp.getInstance().getAccessToken();
        Screen.tap(drawer(page), "登出");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.started(MainActivity.class);
        // findFirst().get() throws if the app never sent app_info_reflash/update, which fails the
        // test.
        JSONObject disable = server.requests().stream().filter(r -> r.path.endsWith("app_info_reflash/update")).findFirst().get().para;
        assertEquals("disableAccessToken", disable.optString("method"));
        assertEquals(token, disable.optString("access_token"));
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("userdevice/delete")));
        // After logout, the app's token must be the empty string.
        assertEquals("", SchoolApp.getInstance().getAccessToken());
    }

    /** A crash report left by the last run is sent to the school server. */
    @Test
    public void crashReportIsSent() {
        // The report is given as text lines. Its "Error Model" line holds a full class name, and
        // the server row must keep only the last part: "...changhuaschapp.MainActivity" becomes
        // "MainActivity". The "Error Program" line gives errorprogram and the "Version" line gives
        // appversion.
        Intent report = new Intent().putExtra("report", "Error Model: tw.com.gartavan.app.scss12.changhuaschapp.MainActivity\n"
                + "Error Program: onCreate\nPhone Model: robolectric\nVersion: 1.0\nPackage: x\nStack:\njava.lang.IllegalStateException\n");
        openHome(server, report);
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("appexceptionlog/insert")));
        JSONObject sent = server.rows("appexceptionlog").get(0);
        assertEquals("MainActivity", sent.optString("errormodel"));
        assertEquals("onCreate", sent.optString("errorprogram"));
        assertEquals("1.0", sent.optString("appversion"));
    }

    /**
     * The drawer opens the settings and the guide, which lists the
     * videos (a tap plays one) and, on its second tab, the manuals from the guide's server; a manual is downloaded.
     */
    @Test
    public void drawerOpensSettingsAndTheGuide() throws Exception {
        HomePageNewActivity page = openHome(server, null);
        Screen.tap(drawer(page), "設定");
        Screen.started(SettingActivity.class);
        Screen.tap(drawer(page), "操作說明");
        // The guide is built from the intent that started it, so it opens with what the drawer
        // passed.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, Screen.started(GuideActivity.class)).setup().get();
        RecyclerView list = guide.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> Screen.texts(list).contains("登入教學"));
        Screen.tap(list, "登入教學");
        // The video tap must start a view of the "vnd.youtube:" URI.
        assertEquals("vnd.youtube:youtu.be/login", shadowOf(guide).getNextStartedActivity().getDataString());
        Screen.tap(guide.findViewById(R.id.modeltabLayout), "操作手冊");
        // The switch counts as done only once the manuals show and the videos are gone, so rows of
        // the old tab are never tapped.
        AppTest.waitUntil(() -> Screen.texts(list).contains("家長操作手冊") && !Screen.texts(list).contains("登入教學"));
        // The stream is taken before the tap that starts the download. Its bytes are compared once
        // the toast reports the download is done.
        java.io.ByteArrayOutputStream saved = ModuleHome.nextDownload();
        Screen.tap(list, "家長操作手冊");
        AppTest.waitUntil(() -> "下載完成".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals("%PDF-1.4 parent manual\n", saved.toString("UTF-8"));
        // The manual is fetched by its exact path on the guide's server, so equals is used here,
        // not endsWith.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("central/guide/parent_manual.pdf")));
    }
}
