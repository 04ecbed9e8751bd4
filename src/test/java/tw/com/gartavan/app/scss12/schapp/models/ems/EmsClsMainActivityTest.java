/*
 * Tests the energy module as a class teacher without the manager's right, against the "ems_class"
 * server data. Opening the module from the home grid leads the school dashboard to finish and hand
 * over to the teacher's classroom page. The test builds each started activity itself from the
 * recorded intents. It controls a unit in the teacher's own room, then switches to another class's
 * room, where control outside that class's lesson time is refused.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.FacilityHome;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

/** The energy module as a class teacher without the manager's right sees it: the classroom page. */
@RunWith(RobolectricTestRunner.class)
public class EmsClsMainActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("ems_class");
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The teacher lands on the own class's room and switches its unit off; the units of another class's room show, but outside the lesson cannot be controlled. */
    @Test
    public void teacherControlsTheOwnClassroom() throws Exception {
        // Builds the signed-in home screen; "app-ems" below is the module's program name, as the
        // dashboard test also checks.
        HomePageNewActivity home = FacilityHome.home(server, "t0001");
        EmsSchMainActivity school = Robolectric.buildActivity(EmsSchMainActivity.class, FacilityHome.open(home, "app-ems")).setup().get();
        // A finishing dashboard shows that a teacher without the manager's right is sent on rather
        // than shown the school dashboard.
        assertTrue(school.isFinishing());
        EmsClsMainActivity room = Robolectric.buildActivity(EmsClsMainActivity.class,
                FacilityHome.started(school, EmsClsMainActivity.class)).setup().get();
        RecyclerView devices = room.findViewById(R.id.recyclerView);
        // Waits for both the device list and the balance, which arrive from separate asynchronous
        // loads.
        AppTest.waitUntil(() -> devices.getAdapter().getItemCount() == 1 && "520".equals(text(room.getWindow().getDecorView(), R.id.balanceText)));
        assertEquals("導師班 一年一班", text(room.getWindow().getDecorView(), R.id.lsnText));
        assertEquals(View.VISIBLE, room.findViewById(R.id.clsControlLayout).getVisibility());

        // The open button on a running unit sends power_state "0", switching it off.
        FacilityHome.tap(ScreenViews.bound(devices, 0).findViewById(R.id.openBtn));
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("control_by_array")));
        JSONObject sent = server.requests().stream().filter(r -> r.path.endsWith("control_by_array")).findFirst().get().para
                .getJSONArray("ac_settings").getJSONObject(0);
        assertEquals("A1", sent.optString("uuid"));
        assertEquals("0", sent.optString("power_state"));

        FacilityHome.tap(room.findViewById(R.id.lsnBtn));
        // The lesson picker's item 1 moves the page to another class's room, C102, whose units are
        // requested by classroom uuid.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("ems_air_conditioner/classroomuuid/C102")));
        AppTest.waitUntil(() -> devices.getAdapter().getItemCount() == 1 && "後冷氣".equals(text(ScreenViews.bound(devices, 0), R.id.nameText)));
        // The unit list still shows for the other room; only control is blocked.
        assertTrue(devices.isShown());
        FacilityHome.tap(ScreenViews.bound(devices, 0).findViewById(R.id.openBtn));
        assertEquals("非該班級授課時段，不開放控制", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A count still at one proves the refused tap sent no control request.
        assertEquals(1, server.requests().stream().filter(r -> r.path.endsWith("control_by_array")).count());
    }
}
