/*
 * Drives the LeaveAgentApprove screen under Robolectric against the SchoolServer from
 * AppTest.server("leave_agent") and checks what the server stored after each tap. The screen is
 * opened with the Intent that LeaveAgentActivityTest.fromDashboard returns for missionLayout_4.
 * After the list loads, one row is approved and another is rejected through the confirm dialog.
 * Each decision is read back from the approve_result rows, in the order the server wrote them.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

@RunWith(RobolectricTestRunner.class)
public class LeaveAgentApproveTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("leave_agent");
    }

    /** A request awaiting me is approved; another is sent back with the reason the school requires. */
    @Test
    public void approveAndSendBack() throws Exception {
        LeaveAgentApprove screen = Robolectric.buildActivity(LeaveAgentApprove.class,
                LeaveAgentActivityTest.fromDashboard(server, R.id.missionLayout_4)).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Waits for three adapter items and for a check_is_alle_ip_address/select request. This
        // guarantees that rows 1 and 2 exist and that the check has been sent before any button is
        // pressed.
        AppTest.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3
                && server.requests().stream().anyMatch(r -> r.path.endsWith("check_is_alle_ip_address/select")));
        ScreenViews.bound(list, 1).findViewById(R.id.approve).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmLinear).performClick();
        // The click only starts the request. Polling until row 0 has a result keeps the assertions
        // from reading the row before the server has written it.
        AppTest.waitUntil(() -> server.rows("approve_result").get(0).has("result"));
        assertEquals("1", server.rows("approve_result").get(0).getString("result"));
        // An approval memo is the signed-in user's name, a colon, then the fixed approve word
        // inside corner brackets.
        assertEquals("王大明:「核准」", server.rows("approve_result").get(0).getString("memo"));

        ScreenViews.bound(list, 2).findViewById(R.id.reject).performClick();
        AlertDialog reject = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) reject.findViewById(R.id.memoEdit)).setText("代課未安排");
        reject.findViewById(R.id.confirmLinear).performClick();
        AppTest.waitUntil(() -> server.rows("approve_result").get(1).has("result"));
        assertEquals("王大明:「代課未安排」", server.rows("approve_result").get(1).getString("memo"));
    }
}
