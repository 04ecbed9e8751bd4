/*
 * Tests the pickup place setting screen that t0001 reaches from the pickup list's settings menu.
 * The screen starts with three places, the third closed. addPlace fills and confirms the plus
 * dialog without waiting, so each test waits for the toast or the row count itself. Place state is
 * read from each row's checkBox text ("開啟" or "關閉"), and changes are checked in the server's
 * "setting" rows. After every test, the pickup list is paused so its timer stops.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;

@RunWith(RobolectricTestRunner.class)
public class PickupSettingPlaceTest extends StandInTest {
    @After
    public void pausePickup() {
        PickupStaff.pause();
    }

    @Override
    protected SchoolServer start() throws Exception {
        return ModuleHome.server("pickup");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Opens the plus dialog, sets the name and subname, and confirms. The caller must wait for any
     * result, since nothing here waits.
     */
    private static void addPlace(PickupSettingPlace places, String name, String subname) {
        ModuleHome.click(ModuleHome.toolbar(places, R.id.plusBtn));
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.nameEdit)).setText(name);
        ((EditText) form.findViewById(R.id.subnameEdit)).setText(subname);
        form.findViewById(R.id.confirmText).performClick();
    }

    /** Every place with its switch; a new place is added and a closed one opened. */
    @Test
    public void directorAddsPlaceAndOpensClosedOne() {
        PickupSettingPlace places = PickupStaff.setting(PickupStaff.open(server, "t0001"), R.id.placeLayout, PickupSettingPlace.class);
        AppTest.waitUntil(() -> PickupStaff.count(places) == 3);
        // Row 2 is the closed back-gate place, and its checkBox text shows the closed state.
        CheckBox closed = PickupStaff.row(places, 2).findViewById(R.id.checkBox);
        assertEquals("後門", text(PickupStaff.row(places, 2), R.id.nameText));
        assertEquals("關閉", closed.getText().toString());
        assertEquals("開啟", ((TextView) PickupStaff.row(places, 0).findViewById(R.id.checkBox)).getText().toString());

        // An empty name must not send setting/insert. The next add with a name must produce a
        // fourth row.
        addPlace(places, "", "D");
        assertTrue(server.requests().stream().noneMatch(r -> r.path.endsWith("setting/insert")));
        addPlace(places, "停車場", "D");
        AppTest.waitUntil(() -> "新增成功".equals(ShadowToast.getTextOfLatestToast()));
        AppTest.waitUntil(() -> PickupStaff.count(places) == 4);
        JSONObject added = server.rows("setting").stream().filter(r -> "停車場".equals(r.optString("name"))).findFirst().get();
        assertEquals("D", added.optString("subname"));

        // Row 2 is looked up again after the list grew, rather than reusing the earlier view.
        closed = PickupStaff.row(places, 2).findViewById(R.id.checkBox);
        closed.performClick();
        AppTest.waitUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        // Clicking the closed place's switch stores status "1" for place id 3.
        assertEquals("1", server.rows("setting").stream().filter(r -> r.optInt("id") == 3).findFirst().get().optString("status"));
    }

    /** More than six open places: the seventh takes the first one's colour again. */
    @Test
    public void seventhOpenPlaceTakesFirstColour() {
        PickupSettingPlace places = PickupStaff.setting(PickupStaff.open(server, "t0001"), R.id.placeLayout, PickupSettingPlace.class);
        AppTest.waitUntil(() -> PickupStaff.count(places) == 3);
        // Traced through: n=3 opens row 2, giving three open places. Each n from 4 to 7 adds "門n",
        // waits for n rows and opens row n-1. This ends with seven rows, all open.
        for (int n = 3; n <= 7; n++) {
            if (n > 3) {
                addPlace(places, "門" + n, "D");
                // shown and last are copied into effectively final locals so the lambdas can read
                // them.
                int shown = n;
                AppTest.waitUntil(() -> PickupStaff.count(places) == shown);
            }
            int last = n - 1;
            PickupStaff.row(places, last).findViewById(R.id.checkBox).performClick();
            AppTest.waitUntil(() -> "開啟".equals(text(PickupStaff.row(places, last), R.id.checkBox)));
        }
        // With seven open places, row 6's tag colour must equal row 0's colour.
        assertEquals(((TextView) PickupStaff.row(places, 0).findViewById(R.id.tagText)).getCurrentTextColor(),
                ((TextView) PickupStaff.row(places, 6).findViewById(R.id.tagText)).getCurrentTextColor());
    }
}
