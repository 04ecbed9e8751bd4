/*
 * Drives LeaveAgentCompApprove, opened from missionLayout_5 of the dashboard, through one approval
 * and one send-back of overtime requests against the leave_agent SchoolServer. Completion is
 * detected by the success toast rather than by polling a row. Only after the toast appears are the
 * stored results read from approve_result and reqovertime.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import static org.junit.Assert.assertEquals;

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

@RunWith(RobolectricTestRunner.class)
public class LeaveAgentCompApproveTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("leave_agent");
    }

    /** Overtime awaiting me; one is approved, one sent back. */
    @Test
    public void overtimeApprovedAndSentBack() throws Exception {
        LeaveAgentCompApprove screen = Robolectric.buildActivity(LeaveAgentCompApprove.class,
                LeaveAgentActivityTest.fromDashboard(server, R.id.missionLayout_5)).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Only the item count is awaited here, unlike the leave approval test, which also waits
        // for the address-check request.
        AppTest.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        ScreenViews.bound(list, 1).findViewById(R.id.approve).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmLinear).performClick();
        // The pass_success toast marks the end of the approval round trip. The row read afterwards
        // is index 2, so this check depends on two approve_result rows already existing before
        // this approval.
        AppTest.waitUntil(() -> screen.getString(R.string.pass_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0004", server.rows("approve_result").get(2).getString("classify"));

        ScreenViews.bound(list, 2).findViewById(R.id.reject).performClick();
        // The send-back is confirmed without typing anything into a memo field. Because the
        // return_success toast is still expected, this screen accepts an empty reason.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmLinear).performClick();
        AppTest.waitUntil(() -> screen.getString(R.string.return_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("-9", server.rows("reqovertime").get(0).getString("req_status"));
    }
}
