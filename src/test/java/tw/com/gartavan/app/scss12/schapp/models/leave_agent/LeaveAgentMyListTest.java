/*
 * Covers the LeaveAgentMyList screen opened from missionLayout_2: the list of my requests grouped
 * by state. The test waits for the group rows and their list requests, expands every group, then
 * opens an approved request's LeaveAgentMyDetail and checks its text. Finally it submits a saved
 * request and checks the catagory stored in reqleave. Row positions after expansion are fixed by
 * the server's rows, so the test relies on them.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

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
public class LeaveAgentMyListTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("leave_agent");
    }

    /** My requests by state; a saved one is submitted; an approved one opens its detail. */
    @Test
    public void myRequests() throws Exception {
        LeaveAgentMyList screen = Robolectric.buildActivity(LeaveAgentMyList.class,
                LeaveAgentActivityTest.fromDashboard(server, R.id.missionLayout_2)).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Four rows and exactly five reqleave_list/select requests must both be seen. Otherwise a
        // late list reply could change the rows while they are being tapped.
        AppTest.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4
                && server.requests().stream().filter(r -> r.path.endsWith("reqleave_list/select")).count() == 5);
        // Groups are tapped from position 3 down to 0. If a tap inserts rows below the tapped
        // group, the groups not yet tapped keep their positions 0 to 2.
        for (int header = 3; header >= 0; header--) {
            ScreenViews.bound(list, header).findViewById(R.id.layout).performClick();
        }
        // Expanding the groups brings the list from 4 rows to 7, that is, three request rows in
        // total.
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 7);
        ScreenViews.bound(list, 5).findViewById(R.id.layout).performClick();
        // LeaveAgentMyDetail is built from the Intent the tap started, so its content shows the
        // request's reason.
        Intent detail = LeaveAgentActivityTest.next(screen, LeaveAgentMyDetail.class);
        LeaveAgentMyDetail shown = Robolectric.buildActivity(LeaveAgentMyDetail.class, detail).setup().get();
        assertTrue(ModuleHome.texts(shown.findViewById(android.R.id.content)).contains("家中有事"));

        // Row 1 is the saved request after expansion. Its send button asks for confirmation, and
        // the positive button sends it.
        ScreenViews.bound(list, 1).findViewById(R.id.send).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> screen.getString(R.string.leave_agent_leave_insert_success).equals(ShadowToast.getTextOfLatestToast()));
        // The submitted request's row in reqleave is read at index 0 once the insert-success toast
        // has appeared.
        assertEquals(2, server.rows("reqleave").get(0).getInt("catagory"));
    }
}
