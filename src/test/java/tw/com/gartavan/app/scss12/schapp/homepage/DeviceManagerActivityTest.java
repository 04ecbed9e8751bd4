package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class DeviceManagerActivityTest extends StandInTest {
    /**
     * Every test in this class uses the server set up under the "homepage" name, the same one the
     * other home page tests use.
     */
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("homepage");
    }

    /** The teacher's devices are listed, this one marked, and another one is removed. */
    @Test
    public void listsDevicesAndRemovesOne() {
        // Signs in and loads the home page first, so the activity built next starts with a
        // signed-in app.
        Screen.home(server, null);
        DeviceManagerActivity devices = Robolectric.buildActivity(DeviceManagerActivity.class, new Intent()).setup().get();
        View list = devices.findViewById(R.id.recyclerView);
        // The list fills in after the screen is built, so the test waits for a known row before
        // reading it.
        AppTest.waitUntil(() -> Screen.texts(list).contains("iPad Air"));
        List<String> shown = Screen.texts(list);
        assertTrue(shown.toString(), shown.contains("Pixel 8(本裝置)"));
        assertTrue(shown.contains("2025-02-10 09:30 最後登入"));

        // The row that holds the delete icon may sit several levels above the text, so the walk
        // climbs one parent at a time until a view contains that icon id.
        View ipadRow = (View) Screen.find(list, "iPad Air").getParent();
        while (ipadRow.findViewById(com.youth.banner.R.id.icon) == null) {
            ipadRow = (View) ipadRow.getParent();
        }
        ipadRow.findViewById(com.youth.banner.R.id.icon).performClick();
        // The removal goes through a confirm dialog, and only its positive button is pressed here.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> !Screen.texts(list).contains("iPad Air"));
        // The first userdevice/delete request must carry eid "2". findFirst().get() throws,
        // failing the test, if no such request was sent.
        assertEquals("2", server.requests().stream().filter(r -> r.path.endsWith("userdevice/delete")).findFirst().get().para.optString("eid"));
        assertFalse(server.rows("userdevice").stream().anyMatch(r -> "iPad Air".equals(r.optString("typeno"))));
    }
}
