/*
 * Tests the parent side of the pickup module against the "pickup_parent" server, signed in as
 * p0001. open() starts PickupStdInfo from the home grid's web-pickup intent and waits for two
 * pickup rows. The departure button opens a form prefilled with the usual person, place and travel
 * time. Confirming it sends parUpdate, flips the button to the arrived state, sets pickup row 51
 * to status 1 and posts notification 2. The second test shows that a person with no place blocks
 * the form.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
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
public class PickupStdInfoTest extends StandInTest {
    /**
     * This server serves the parent's view of the same pickup data.
     */
    @Override
    protected SchoolServer start() throws Exception {
        return ModuleHome.server("pickup_parent");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * As a parent, the web-pickup intent starts PickupStdInfo directly. The screen is returned
     * once it shows two rows.
     */
    private PickupStdInfo open() {
        Intent intent = ModuleTestKit.open(server, "p0001", "web-pickup");
        PickupStdInfo info = ModuleTestKit.start(PickupStdInfo.class, intent);
        AppTest.waitUntil(() -> PickupStaff.count(info) == 2);
        return info;
    }

    /** A parent sees the child's pickups and sets off, with the usual person, place and travel time. */
    @Test
    public void parentSetsOffToFetchChild() {
        PickupStdInfo info = open();
        View page = info.getWindow().getDecorView();
        assertEquals("林小華", text(page, R.id.nameText));
        assertEquals("一年一班", text(page, R.id.classnameText));
        // Before departure, the button offers to set off to fetch the child.
        assertEquals("出發接孩子", ((TextView) ModuleHome.body(info, R.id.btnText)).getText().toString());

        ModuleHome.click(info.findViewById(R.id.btnCardView));
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The form opens with the travel time prefilled as 15.
        assertEquals("15", text(form.getWindow().getDecorView(), R.id.timeText));
        form.findViewById(R.id.confirmCardView).performClick();
        AppTest.waitUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        // The first parUpdate request must carry the child's ID and the prefilled person, place
        // and car.
        JSONObject sent = server.requests().stream().filter(r -> "parUpdate".equals(r.para.optString("method"))).findFirst().get().para;
        assertEquals("B200000002", sent.optString("stdidno"));
        assertEquals("41", sent.optString("pickup_people_id"));
        assertEquals("1", sent.optString("pickup_place_id"));
        assertEquals("ABC-1234", sent.optString("car"));
        // After the update, the button text changes to the padded arrived text.
        AppTest.waitUntil(() -> "  我已抵達  ".equals(((TextView) ModuleHome.body(info, R.id.btnText)).getText().toString()));
        assertEquals("1", server.rows("pickup").stream().filter(r -> r.optInt("id") == 51).findFirst().get().optString("status"));
        NotificationManager notices = (NotificationManager) info.getSystemService(Context.NOTIFICATION_SERVICE);
        // The departure also posts a notification with id 2.
        assertNotNull(shadowOf(notices).getNotification(2));
    }

    /** The departure form names what is missing: a place once the chosen person has none. */
    @Test
    public void departureNeedsPlace() {
        PickupStdInfo info = open();
        ModuleHome.click(info.findViewById(R.id.btnCardView));
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // People tag 1 is a person with no place, so confirming the form reports the missing place
        // instead of sending.
        PickupStaff.tapTag(form.findViewById(R.id.peopleFlowLayout), 1);
        form.findViewById(R.id.confirmCardView).performClick();
        assertEquals("請選擇接送地點", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
