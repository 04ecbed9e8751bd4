package tw.com.gartavan.app.scss12.schapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.base.ScreenSaveUtil;
import app.data.AnnounceStore;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.account.AccountServerActivity;
import tw.com.gartavan.app.scss12.schapp.account.FullAnnounceActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.screen_save.ScreenSaveActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandInTest {
    /**
     * Every start waitForStart has drained, oldest first. JUnit makes a new instance per test
     * method, so the list starts empty in each test.
     */
    private final List<Intent> starts = new ArrayList<>();

    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("startup");
    }

    /** A new user (no stored account) is led from the start to the choice of county and school. */
    @Test
    public void newUserReachesSchoolChoice() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountServerActivity.class.getName(), next.getComponent().getClassName());

        AccountServerActivity choice = Robolectric.buildActivity(AccountServerActivity.class, next).setup().get();
        GridView counties = choice.findViewById(R.id.gridView);
        // The county grid is filled from the server's reply, so the wait is for the adapter to
        // hold the two counties of the startup data.
        AppTest.waitUntil(() -> counties.getAdapter() != null && counties.getAdapter().getCount() == 2);
        TextView first = counties.getAdapter().getView(0, null, counties).findViewById(com.youth.banner.R.id.text);
        assertEquals("彰化縣", first.getText().toString());
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("addr_gencity/select")));
    }

    /** A newer version on the server offers the store; "下次" goes on to the school choice. */
    @Test
    public void newerVersionOffersUpdate() throws Exception {
        // This test needs other data, so the server from startServer is stopped and replaced; the
        // base class's stopServer then stops the replacement.
        server.stop();
        server = AppTest.server("startup/update");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.has_new_ver), shadowOf(prompt).getMessage().toString());

        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> true);
        // The positive button opens the store page for this package through a start for result.
        Intent store = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());

        // The neutral button lets the start go on. The first wait runs the click's work once, and
        // the second polls until the school choice is queued.
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppTest.waitUntil(() -> true);
        AppTest.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(AccountServerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Without a network the start asks to open the Wi-Fi settings and goes no further. */
    @Test
    public void noNetworkAsksForWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the dialog is already showing after setup, so no looper wait is
        // needed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.no_network), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTest.waitUntil(() -> true);
        ShadowActivity.IntentForResult wifi = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.intent.getAction());
        assertEquals(100, wifi.requestCode);
        // No request at all shows that the start stopped before contacting the server.
        assertTrue(server.requests().isEmpty());
    }

    /** The first-run tutorial pages, as MainActivity starts them with initial.json's tutorial. */
    @Test
    public void tutorialPagesEndWithStart() throws Exception {
        // Both tutorial screens take the same data extra, so one loop checks each.
        for (Class<? extends android.app.Activity> screen : Arrays.asList(TutorialActivity.class, TutorialNewActivity.class)) {
            Intent intent = new Intent().putExtra("data", tutorial().toString());
            android.app.Activity tutorial = Robolectric.buildActivity(screen, intent).setup().get();
            ViewPager pages = tutorial.findViewById(R.id.container);
            View start = tutorial.findViewById(R.id.startbtn);
            int last = pages.getAdapter().getCount() - 1;
            // last > 0 ensures there is a later page to move to, so the start button's switch from
            // GONE to VISIBLE is a real change.
            assertTrue(last > 0);
            assertEquals(View.GONE, start.getVisibility());
            pages.setCurrentItem(last);
            assertEquals(View.VISIBLE, start.getVisibility());
            start.performClick();
            assertEquals(android.app.Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
            // The default "0" makes a missing key fail the check.
            assertEquals("1", PreferenceManager.getDefaultSharedPreferences(tutorial).getString("TutorialActivityCheck", "0"));
            // Cleared so the second screen in the loop starts with the tutorial unseen too.
            PreferenceManager.getDefaultSharedPreferences(tutorial).edit().clear().commit();
        }
    }

    private static JSONObject tutorial() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("initial.json")) {
            // The same tutorial object that the class comment says MainActivity passes, read from
            // assets/initial.json.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("tutorial");
        }
    }

    /** With the screen lock on, the start asks for the PIN first, then goes on to sign-in. */
    @Test
    public void screenLockAtStartTakesPin() {
        Context context = RuntimeEnvironment.getApplication();
        // The lock and its PIN are stored before MainActivity is built, so its start finds the
        // lock on.
        ScreenSaveUtil.setScreenSaveEnabled(context, true);
        ScreenSaveUtil.setScreenSavePassword(context, "1357");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult lock = shadowOf(main).getNextStartedActivityForResult();
        // A plain start is popped and dropped as well, so the later wait only sees starts made
        // after the PIN result.
        shadowOf(main).getNextStartedActivity();
        assertEquals(1105, lock.requestCode);

        org.robolectric.android.controller.ActivityController<ScreenSaveActivity> controller = Robolectric.buildActivity(ScreenSaveActivity.class, lock.intent).setup();
        ScreenSaveActivity pin = controller.get();
        // Tapping 1, 3, 5 and 7 enters the stored PIN "1357"; the screen is finishing after the
        // fourth digit with no confirm button.
        for (int key : new int[]{R.id.tv_1, R.id.tv_3, R.id.tv_5, R.id.tv_7}) {
            pin.findViewById(key).performClick();
        }
        assertTrue(pin.isFinishing());
        // The lock screen is destroyed and its result handed to MainActivity by hand, since the
        // two built activities are not linked.
        controller.destroy();
        shadowOf(main).receiveResult(lock.intent, shadowOf(pin).getResultCode(), null);
        AppTest.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(AccountServerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A signed-in user's next start checks the device and the token and opens the home
     * page; an expired access token is first renewed with the preauth token.
     */
    @Test
    public void storedAccountOpensHomeAfterTokenRenewal() {
        // Signing in first leaves a stored account, so the next start takes the signed-in path.
        signIn();
        // With the access tokens expired, the start has to renew them through the preauth grant
        // before it can open the home page.
        server.expireAccessTokens();
        // The controller is not kept: starts are read from the application's queue by
        // waitForStart.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent home = waitForStart(HomePageNewActivity.class, 1);
        assertEquals(HomePageNewActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("userdevice/select")));
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("oauth_auth/service/oauth2/token")
                && "preauth_token".equals(r.para.optString("grant_type"))));
    }

    /** After the start, unseen announcements are shown once; read ones are not shown again. */
    @Test
    public void announcementShownOnceAfterStart() {
        signIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Both screens are started. starts keeps every start, so the wait for the home page still
        // finds it even if it was queued first.
        Intent shown = waitForStart(FullAnnounceActivity.class, 1);
        waitForStart(HomePageNewActivity.class, 1);
        FullAnnounceActivity announce = Robolectric.buildActivity(FullAnnounceActivity.class, shown).setup().get();
        assertEquals("系統維護通知", ((TextView) announce.findViewById(R.id.titleText)).getText().toString());
        announce.findViewById(R.id.confirmBtn).performClick();
        assertTrue(announce.isFinishing());
        // Confirming records the announcement in AnnounceStore, which the second launch consults.
        assertTrue(AnnounceStore.getInstance(announce).exists(5));

        Robolectric.buildActivity(MainActivity.class).setup();
        // A count of 2 because the first launch's home-page start is still in starts.
        waitForStart(HomePageNewActivity.class, 2);
        // The announcement request carrying schno is made once per launch; two of them means the
        // second launch has asked.
        AppTest.waitUntil(() -> server.requests().stream().filter(r -> "allann".equals(r.para.optString("method")) && r.para.has("schno")).count() == 2);
        // Half a second more of idling gives a late announcement start time to be queued;
        // waitForStart with count 0 returns at once and only drains the queue into starts.
        long end = System.currentTimeMillis() + 500;
        AppTest.waitUntil(() -> System.currentTimeMillis() > end);
        waitForStart(FullAnnounceActivity.class, 0);
        // Exactly one announcement start over both launches shows the read one was not shown
        // again.
        assertEquals(1, starts.stream().filter(i -> isOf(i, FullAnnounceActivity.class)).count());
    }

    /** Signs the teacher in; the screens started on the way are passed over. */
    private void signIn() {
        AppTest.signIn(server, "t0001", "074601");
        // Drains every start left in the application's queue, so the test's own counts begin from
        // the launches it makes.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // passed over
        }
    }

    /**
     * Waits until the app has started COUNT activities of the class (all starts are collected in
     * starts, oldest first) and returns the last of them.
     */
    private Intent waitForStart(Class<?> target, int count) {
        AppTest.waitUntil(() -> {
            List<Intent> popped = new ArrayList<>();
            Intent next;
            // The shadow hands back the newest start first, so each is put at the front of popped,
            // keeping starts oldest first. For example, starts A then B pop as B, A and are stored
            // as A, B.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                popped.add(0, next);
            }
            starts.addAll(popped);
            // Counted over all starts so far, so a count of 2 can span two launches.
            return starts.stream().filter(i -> isOf(i, target)).count() >= count;
        });
        Intent last = null;
        // The last match in starts is the newest. last stays null when none matched, which only a
        // count of 0 lets through.
        for (Intent intent : starts) {
            last = isOf(intent, target) ? intent : last;
        }
        return last;
    }

    private static boolean isOf(Intent intent, Class<?> target) {
        // An intent with no component never matches.
        return intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName());
    }
}
