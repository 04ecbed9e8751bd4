/*
 * Opens the learning-resource tile from the home page's program grid and checks the screen of
 * sites it opens. One site must open a YouTube video in the YouTube app. The other must ask first
 * in a dialog, then open its web address and log the module use. VIEW starts are awaited by
 * nextView, which reads the same queue as Screen.started.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.module;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.Screen;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class SubModuleActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("homepage");
    }

    /**
     * Like Screen.started, but it matches any ACTION_VIEW start, whatever its component. Starts
     * taken off before the match are lost.
     */
    private static Intent nextView() {
        Intent[] found = new Intent[1];
        AppTest.waitUntil(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (Intent.ACTION_VIEW.equals(next.getAction())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The learning-resource tile lists the school's learning sites and opens them. */
    @Test
    public void opensLearningSites() {
        HomePageNewActivity home = Screen.home(server, null);
        Screen.tap(Screen.apps(home), "學習資源");
        // The tile must open the sub-module screen with module_custom_entrance as its program
        // name.
        Intent open = Screen.started(SubModuleActivity.class);
        assertEquals("module_custom_entrance", open.getStringExtra("prog_name_en"));
        // The screen is built from the recorded intent, so it receives the tile's extras.
        SubModuleActivity resources = Robolectric.buildActivity(SubModuleActivity.class, open).setup().get();
        View grid = resources.findViewById(R.id.gridView);
        List<String> sites = Screen.texts(grid);
        assertTrue(sites.toString(), sites.contains("學力大爆發") && sites.contains("均一"));

        LoginPage_pause();
        Screen.tap(grid, "學力大爆發");
        // The video site must be started as a view of its address, aimed at the YouTube app
        // package.
        Intent video = nextView();
        assertEquals("https://www.youtube.com/watch?v=knowledge01", video.getDataString());
        assertEquals("com.google.android.youtube", video.getPackage());

        LoginPage_pause();
        Screen.tap(grid, "均一");
        // This site asks first. Its dialog message is read through the shadow, and nothing opens
        // until the positive button is pressed.
        AlertDialog redirect = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("即將前往均一教育平台", String.valueOf(shadowOf(redirect).getMessage()));
        redirect.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("https://www.junyiacademy.org/", nextView().getDataString());
        // The confirmed site must also be logged as a module use under the ntpc_junyi progid.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("appmodulelog/insert") && "ntpc_junyi".equals(r.para.optString("progid"))));
    }

    /**
     * Only calls ScreenViews.pause before each tap on the site grid.
     */
    private static void LoginPage_pause() {
        tw.com.gartavan.app.scss12.schapp.models.ScreenViews.pause();
    }
}
