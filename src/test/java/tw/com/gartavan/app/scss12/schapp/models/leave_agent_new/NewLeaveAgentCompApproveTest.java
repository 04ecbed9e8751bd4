/*
 * Opens NewLeaveAgentCompApprove from missionLayout_5 and approves the one waiting overtime
 * request. It checks that row 1 shows the club-coaching item, confirms the approval, and waits for
 * the pass_success toast. It then reads the result and memo from approveresultreqovertimegroup.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
public class NewLeaveAgentCompApproveTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("leave_agent_new");
    }

    /** An overtime request awaiting me is approved. */
    @Test
    public void overtimeApproved() throws Exception {
        NewLeaveAgentCompApprove screen = Robolectric.buildActivity(NewLeaveAgentCompApprove.class,
                NewLeaveAgentActivityTest.fromDashboard(server, R.id.missionLayout_5)).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Two items are awaited, and only the row at position 1 is acted on.
        AppTest.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertTrue(ModuleHome.texts(ScreenViews.bound(list, 1)).contains("社團指導"));
        ScreenViews.bound(list, 1).findViewById(R.id.approve).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmLinear).performClick();
        AppTest.waitUntil(() -> screen.getString(R.string.pass_success).equals(ShadowToast.getTextOfLatestToast()));
        // The result goes to approveresultreqovertimegroup rather than approve_result, and it has
        // the same result "1" and memo layout as leave approval.
        assertEquals("1", server.rows("approveresultreqovertimegroup").get(0).getString("result"));
        assertEquals("王大明:「核准」", server.rows("approveresultreqovertimegroup").get(0).getString("memo"));
    }
}
