/*
 * Tests the school bus setting screen that t0001 reaches from the pickup list's settings menu. The
 * screen lists classes with their rider counts for the chosen period and holds the bus time.
 * Saving riders is refused until a time is set. Setting the time updates setting row 21. Riders
 * are changed by expanding a class row and tapping its tags, then saved with confirmBtn2 through a
 * confirmation dialog that sends setSchBus. After every test, the pickup list is paused so its
 * timer stops.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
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
public class PickupSettingSchBusTest extends StandInTest {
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

    /** Riders per class; the bus time is needed before riders are saved; then a rider is added. */
    @Test
    public void directorSetsBusTimeAndRiders() {
        PickupSettingSchBus bus = PickupStaff.setting(PickupStaff.open(server, "t0001"), R.id.schBusLayout, PickupSettingSchBus.class);
        // The first period lists two classes, and no bus time is set at first.
        AppTest.waitUntil(() -> PickupStaff.count(bus) == 2);
        View page = bus.getWindow().getDecorView();
        assertEquals("113 上", text(page, R.id.seyearText));
        assertEquals("未設定乘車時間", text(page, R.id.timeText));
        View firstClass = PickupStaff.row(bus, 0);
        assertEquals("一年一班", text(firstClass, R.id.title));
        assertEquals("1人", text(firstClass, R.id.count));

        // Saving with no bus time shows the same "未設定乘車時間" message as an alert, and nothing is
        // saved.
        ModuleHome.click(ModuleHome.toolbar(bus, R.id.confirmBtn2));
        assertEquals("未設定乘車時間", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ModuleHome.click(bus.findViewById(R.id.timeLayout));
        TimePickerDialog time = AppTest.dialog(TimePickerDialog.class);
        // A time of 7:05 is shown as "乘車時間 07:05" and stored as out_time "0705". Hours and minutes
        // are each padded to two digits, with no separator in the stored value.
        time.updateTime(7, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> "乘車時間 07:05".equals(text(page, R.id.timeText)));
        assertEquals("0705", server.rows("setting").stream().filter(r -> r.optInt("id") == 21).findFirst().get().optString("out_time"));

        // Tapping the class row's layout shows its rider tags. Tag 1 is then tapped to add a
        // rider.
        PickupStaff.row(bus, 0).findViewById(R.id.layout).performClick();
        ViewGroup riders = PickupStaff.row(bus, 0).findViewById(R.id.tagFlowLayout);
        assertEquals(View.VISIBLE, riders.getVisibility());
        PickupStaff.tapTag(riders, 1);
        ModuleHome.click(ModuleHome.toolbar(bus, R.id.confirmBtn2));
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        // The save dialog warns that the setting takes effect the next day. Its positive button
        // sends setSchBus.
        assertEquals("是否儲存設定(設定將在隔日生效)", shadowOf(save).getMessage().toString());
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "setSchBus".equals(r.para.optString("method"))));
        JSONObject saved = server.requests().stream().filter(r -> "setSchBus".equals(r.para.optString("method"))).findFirst().get().para;
        // ids_status_1 carries "22" for the added rider in this data.
        assertEquals("22", saved.optString("ids_status_1"));
        AppTest.waitUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Another period without riders shows none of the period's classes left before it. */
    @Test
    public void periodWithoutRidersShowsNoClasses() {
        PickupSettingSchBus bus = PickupStaff.setting(PickupStaff.open(server, "t0001"), R.id.schBusLayout, PickupSettingSchBus.class);
        AppTest.waitUntil(() -> PickupStaff.count(bus) == 2);
        // Item 1 of the period dialog picks another period. The screen then shows nodata and an
        // empty or missing adapter, which count() reports as 0.
        ModuleHome.click(bus.findViewById(R.id.seyearLayout));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppTest.waitUntil(() -> bus.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
        assertEquals(0, PickupStaff.count(bus));
    }
}
