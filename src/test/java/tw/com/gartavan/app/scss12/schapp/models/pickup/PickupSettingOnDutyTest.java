/*
 * Tests the duty setting screen that t0001 reaches through the pickup list's settings menu. It
 * checks today's listed duty, adding a week of duty through the plus form and deleting today's
 * row, with the results read from the server's "setting" rows. It also checks the form's
 * validation order. The form is filled in a fixed order: a place tag, a department, a teacher, an
 * end date, then confirm. pick() selects entries in the list dialogs the form opens. After every
 * test, the pickup list is paused so its timer stops.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;

@RunWith(RobolectricTestRunner.class)
public class PickupSettingOnDutyTest extends StandInTest {
    @After
    public void pausePickup() {
        // Stops the reload timer of the pickup list that open() started, before the next test's
        // server starts.
        PickupStaff.pause();
    }

    @Override
    protected SchoolServer start() throws Exception {
        return ModuleHome.server("pickup");
    }

    /**
     * Opens the pickup list as t0001 and goes through the settings menu to the duty screen. It
     * returns once the screen lists exactly one row, today's duty.
     */
    private PickupSettingOnDuty open() {
        PickupActivity pickup = PickupStaff.open(server, "t0001");
        PickupSettingOnDuty duty = PickupStaff.setting(pickup, R.id.onDutyLayout, PickupSettingOnDuty.class);
        AppTest.waitUntil(() -> PickupStaff.count(duty) == 1);
        return duty;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Picks the item of the latest list dialog whose text contains NAME. */
    private static void pick(String name) {
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = list.getListView().getAdapter();
        // Items are matched with contains on String.valueOf, so the first item whose text includes
        // the name is clicked. When none matches, the test fails with an AssertionError.
        for (int i = 0; i < items.getCount(); i++) {
            if (String.valueOf(items.getItem(i)).contains(name)) {
                shadowOf(list).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no item " + name);
    }

    /** Today's duty is listed; a director adds a week of duty for a teacher at a place and deletes today's. */
    @Test
    public void directorAddsAndDeletesDuty() {
        PickupSettingOnDuty duty = open();
        View today = PickupStaff.row(duty, 0);
        assertEquals("導師 陳美玲", text(today, R.id.nameText));
        assertEquals("正門", text(today, R.id.placeText));
        assertEquals("  A  ", text(today, R.id.tagText));

        ModuleHome.click(ModuleHome.toolbar(duty, R.id.plusBtn));
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // Tag position 1 of the place tags is the place saved as pickup_place_id "2" in this data.
        PickupStaff.tapTag(form.findViewById(R.id.tagFlowLayout), 1);
        form.findViewById(R.id.deptRelative).performClick();
        // The department is chosen before the teacher, following the order in which the form's
        // lists are opened.
        pick("教務處");
        form.findViewById(R.id.personRelative).performClick();
        pick("李大同");
        form.findViewById(R.id.edateLinear).performClick();
        DatePickerDialog end = AppTest.dialog(DatePickerDialog.class);
        // The end date is today plus six days, a span of seven calendar days. The saved row's
        // dates must still split into five comma-separated entries.
        Calendar week = Calendar.getInstance();
        week.add(Calendar.DATE, 6);
        end.updateDate(week.get(Calendar.YEAR), week.get(Calendar.MONTH), week.get(Calendar.DAY_OF_MONTH));
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the date picker's callback run, so the form holds the end
        // date before confirm is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.confirmText).performClick();
        AppTest.waitUntil(() -> "新增成功".equals(ShadowToast.getTextOfLatestToast()));
        // The added duty is the first "setting" row that has a dates field.
        JSONObject added = server.rows("setting").stream().filter(r -> r.has("dates")).findFirst().get();
        assertEquals("103", added.optString("teaid"));
        assertEquals("2", added.optString("pickup_place_id"));
        assertEquals(5, added.optString("dates").split(",").length);

        // Deleting row 0 asks for confirmation with a message naming the teacher. After the
        // positive button, row id 11 must carry status "0".
        PickupStaff.row(duty, 0).findViewById(R.id.deleteImg).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("確定刪除導師 陳美玲於"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> "刪除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", server.rows("setting").stream().filter(r -> r.optInt("id") == 11).findFirst().get().optString("status"));
    }

    /** The duty form names the first thing missing: the place, then the teacher. */
    @Test
    public void dutyNeedsPlaceAndTeacher() {
        PickupSettingOnDuty duty = open();
        ModuleHome.click(ModuleHome.toolbar(duty, R.id.plusBtn));
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // With nothing picked, confirm reports the missing place first. After tag 0 is tapped, it
        // reports the missing teacher, and no insert request is ever sent.
        form.findViewById(R.id.confirmText).performClick();
        assertEquals("請選擇值班地點", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        PickupStaff.tapTag((ViewGroup) form.findViewById(R.id.tagFlowLayout), 0);
        form.findViewById(R.id.confirmText).performClick();
        assertEquals("請選擇值班老師", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(server.requests().stream().noneMatch(r -> r.path.endsWith("setting/insert")));
    }
}
