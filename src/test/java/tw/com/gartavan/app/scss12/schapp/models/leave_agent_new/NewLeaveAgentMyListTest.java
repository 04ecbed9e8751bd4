/*
 * Covers NewLeaveAgentMyList in the leave_agent_new module: submitting a saved request, deleting a
 * saved request, and applying to cancel an approved request from its detail. The @Before method
 * opens the list from missionLayout_2 and waits for the groups and their list requests. It expands
 * all groups so both tests start from the same seven rows. The outcomes are then read from the
 * reqleave rows on the server.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;

@RunWith(RobolectricTestRunner.class)
public class NewLeaveAgentMyListTest extends StandInTest {
    /**
     * Set in open before each test. Both tests use the expanded list at the same positions.
     */
    private NewLeaveAgentMyList screen;
    private RecyclerView list;

    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("leave_agent_new");
    }

    /**
     * Groups are expanded from position 3 down to 0. A tap that inserts rows below its group then
     * leaves the groups not yet tapped at their positions. The list grows from 4 rows to 7.
     */
    @Before
    public void open() throws Exception {
        screen = Robolectric.buildActivity(NewLeaveAgentMyList.class,
                NewLeaveAgentActivityTest.fromDashboard(server, R.id.missionLayout_2)).setup().get();
        list = screen.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4
                && server.requests().stream().filter(r -> r.path.endsWith("reqleave_list/select")).count() == 5);
        for (int header = 3; header >= 0; header--) {
            ScreenViews.bound(list, header).findViewById(R.id.layout).performClick();
        }
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 7);
    }

    /** My saved request is submitted through the day check and the substitute lessons. */
    @Test
    public void savedRequestSubmitted() throws Exception {
        // Row 1 shows the saved request whose reason reads "moving house".
        assertTrue(ModuleHome.texts(ScreenViews.bound(list, 1)).contains("事由 搬家"));
        ScreenViews.bound(list, 1).findViewById(R.id.send).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list screen finishes after a successful send, so isFinishing marks completion.
        AppTest.waitUntil(() -> screen.isFinishing());
        assertEquals(screen.getString(R.string.leave_agent_leave_insert_success), ShadowToast.getTextOfLatestToast());
        JSONObject sent = server.rows("reqleave").get(0);
        assertEquals(2, sent.getInt("catagory"));
        // The submitted request carries exactly one date_info entry.
        assertEquals(1, sent.getJSONArray("date_info").length());
    }

    /** A saved request is deleted; an approved one opens its detail, where cancelling it is applied for. */
    @Test
    public void deleteSavedAndRevokeApproved() throws Exception {
        // Confirming the delete removes the reqleave row with id 41. optInt yields 0 for a row
        // without an id, so such rows never match.
        ScreenViews.bound(list, 1).findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> server.rows("reqleave").stream().noneMatch(r -> r.optInt("id") == 41));

        // Row 5 is tapped after the delete. The test relies on it still being the approved request
        // whose detail shows the reason.
        ScreenViews.bound(list, 5).findViewById(R.id.layout).performClick();
        // Unlike the dashboard helper, this takes the very next started Intent without filtering
        // by class.
        Intent detailIntent = shadowOf(screen).getNextStartedActivity();
        NewLeaveAgentMyDetail detail = Robolectric.buildActivity(NewLeaveAgentMyDetail.class, detailIntent).setup().get();
        assertTrue(ModuleHome.texts(detail.findViewById(android.R.id.content)).contains("家中有事"));
        detail.findViewById(R.id.cardview_del).performClick();
        AlertDialog revoke = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) revoke.findViewById(R.id.edit_reason)).setText("行程取消");
        // Confirming with a reason finishes the detail screen and shows a toast meaning
        // "cancellation applied for".
        revoke.findViewById(R.id.cardview_confirm).performClick();
        AppTest.waitUntil(() -> detail.isFinishing());
        assertEquals("申請註銷成功", ShadowToast.getTextOfLatestToast());
        // findFirst().get() throws if no row with id 43 exists. The stored revoke_apply_reason is
        // the text typed into the dialog.
        JSONObject revoked = server.rows("reqleave").stream().filter(r -> r.optInt("id") == 43).findFirst().get();
        assertEquals("行程取消", revoked.getString("revoke_apply_reason"));
    }
}
