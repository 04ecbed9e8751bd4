/*
 * Checks the staff side of the pickup module against the "pickup" server from ModuleHome. Each
 * test opens the list through PickupStaff as a user, then reads rows, switches tabs, applies
 * filters and taps rows or dialogs. Assertions cover both shown text and the requests or rows the
 * server recorded. Tab 0 holds parents coming or arrived, and tab 1 holds children still at
 * school. User t0001 has the settings button and t0002 does not. After every test, the list
 * PickupStaff opened last is paused so its reload timer stops.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;

@RunWith(RobolectricTestRunner.class)
public class PickupActivityTest extends StandInTest {
    /**
     * Runs after each test, so the reload timer of the list this test opened is stopped before the
     * next test's server starts.
     */
    @After
    public void pausePickup() {
        PickupStaff.pause();
    }

    @Override
    protected SchoolServer start() throws Exception {
        return ModuleHome.server("pickup");
    }

    /**
     * Casts the view found by id to TextView, so an id that is missing from the root or not a
     * TextView fails the test with an exception.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The tabs are the children of tabLayout inside modeltabLayout. For example, index 1 is the
     * second tab, the children still at school.
     */
    private static void tab(PickupActivity pickup, int index) {
        ViewGroup tabs = pickup.findViewById(R.id.modeltabLayout).findViewById(R.id.tabLayout);
        ModuleHome.click(tabs.getChildAt(index));
    }

    /** The staff see the parents on the way and arrived, call the child's teacher and see who comes to fetch a child. */
    @Test
    public void staffSeeParentsComingAndWhoFetches() {
        PickupActivity pickup = PickupStaff.open(server, "t0001");
        assertEquals(2, PickupStaff.count(pickup));
        View coming = PickupStaff.row(pickup, 0);
        assertEquals("林小華", text(coming, R.id.nameText));
        assertEquals("一年一班", text(coming, R.id.class_nameText));
        // The tag text is shown padded with two spaces on each side, so the expected value
        // includes them.
        assertEquals("  A  ", text(coming, R.id.tagText));
        assertEquals("16:30 到", text(coming, R.id.timeText));
        // The second row shows "已抵達" in its time field instead of an expected arrival time.
        assertEquals("已抵達", text(PickupStaff.row(pickup, 1), R.id.timeText));

        // The toast is awaited first, so the ondutyNoti request for row id 31 has been recorded
        // before the requests are searched.
        coming.findViewById(R.id.remindCardView).performClick();
        AppTest.waitUntil(() -> "已通知導師".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("pickup/update")
                && "ondutyNoti".equals(r.para.optString("method")) && r.para.optInt("id") == 31));

        // The row is looked up again by position rather than through the earlier view. Tapping its
        // layout opens a dialog, which is waited for until peopleText exists.
        ModuleHome.click(PickupStaff.row(pickup, 0).findViewById(R.id.layout));
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.peopleText) != null);
        AlertDialog people = ShadowAlertDialog.getLatestAlertDialog();
        View page = people.getWindow().getDecorView();
        assertEquals("林媽媽", text(page, R.id.peopleText));
        assertEquals("正門 A", text(page, R.id.placeText));
        assertEquals("0912000003", text(page, R.id.phoneText));
        assertEquals("ABC-1234", text(page, R.id.carText));
        assertEquals("預計 16:30 抵達", text(page, R.id.timeText));
        // The dialog's inner list is expected to hold two entries for this child.
        assertEquals(2, ((RecyclerView) page.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    /** The children still at school; a child stays for after-school care, one goes home on leave; the class and filter narrow the list. */
    @Test
    public void staffSetStatusOfChildrenAtSchool() {
        PickupActivity pickup = PickupStaff.open(server, "t0001");
        // At first, tab 1 lists only the one child with the staying tag.
        tab(pickup, 1);
        assertEquals(1, PickupStaff.count(pickup));
        View staying = PickupStaff.row(pickup, 0);
        assertEquals("張志明", text(staying, R.id.nameText));
        assertEquals("滯留", text(staying, R.id.tagText));

        // showLinear widens tab 1 from one child to three. Item 0 of the class dialog then narrows
        // it to that class, leaving two, with the staying child second.
        ModuleHome.click(pickup.findViewById(R.id.showLinear));
        assertEquals(3, PickupStaff.count(pickup));
        ModuleHome.click(pickup.findViewById(R.id.classLinear));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("一年一班", text(pickup.getWindow().getDecorView(), R.id.classText));
        assertEquals(2, PickupStaff.count(pickup));
        assertEquals("張志明", text(PickupStaff.row(pickup, 1), R.id.nameText));

        // The leave row is the first pickup row that has out_ids. Its status, child id and teacher
        // name show what the leave action stored.
        PickupStaff.row(pickup, 1).findViewById(R.id.leaveLinear).performClick();
        AppTest.waitUntil(() -> "修改狀態成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject leave = server.rows("pickup").stream().filter(r -> r.has("out_ids")).findFirst().get();
        assertEquals("-1", leave.optString("status"));
        assertEquals("1002", leave.optString("out_ids"));
        assertEquals("王大明", leave.optString("teaname"));
    }

    /** A director's settings menu leads to the bus, place and duty settings. */
    @Test
    public void settingsMenuOpensEachSetting() {
        PickupActivity pickup = PickupStaff.open(server, "t0001");
        PickupSetting menu = PickupStaff.settings(pickup);
        // The two arrays are paired by index, so rows[i] must open screens[i]. The same menu is
        // reused because each tap only records the started intent.
        int[] rows = {R.id.schBusLayout, R.id.placeLayout, R.id.onDutyLayout};
        Class<?>[] screens = {PickupSettingSchBus.class, PickupSettingPlace.class, PickupSettingOnDuty.class};
        for (int i = 0; i < rows.length; i++) {
            ModuleHome.click(menu.findViewById(rows[i]));
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }

    /** A teacher (not a director) has no settings button; the title still picks the pickup place to watch. */
    @Test
    public void teacherPicksPlaceFromTitle() {
        PickupActivity pickup = PickupStaff.open(server, "t0002");
        // User t0002 gets settingBtn as GONE, so the title is the only way tested to pick a place.
        assertEquals(View.GONE, ModuleHome.toolbar(pickup, R.id.settingBtn).getVisibility());
        ModuleHome.click(ModuleHome.toolbar(pickup, R.id.doTitle));
        AlertDialog places = ShadowAlertDialog.getLatestAlertDialog();
        // The title dialog lists three places. Picking item 1 narrows the list to that place's
        // single child and sets the title to the place name followed by "▼".
        assertEquals(3, places.getListView().getAdapter().getCount());
        shadowOf(places).clickOnItem(1);
        assertEquals(1, PickupStaff.count(pickup));
        assertEquals("陳小美", text(PickupStaff.row(pickup, 0), R.id.nameText));
        assertEquals("幼兒接送 B▼", ((TextView) ModuleHome.toolbar(pickup, R.id.Title)).getText().toString());
    }
}
