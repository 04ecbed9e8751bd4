/*
 * Drives NewLeaveAgentApprove from missionLayout_4 of the leave_agent_new dashboard. The test
 * approves one waiting request, then sends another back, first without a reason and then with one.
 * Results are read from approve_result, where approval stores result "1" and sending back stores
 * "2". In both cases the memo is the signed-in name followed by the text in corner brackets.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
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
public class NewLeaveAgentApproveTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("leave_agent_new");
    }

    /** The requests awaiting me; one approved, one sent back with the reason the school requires. */
    @Test
    public void approveOneRejectOneWithReason() throws Exception {
        NewLeaveAgentApprove screen = Robolectric.buildActivity(NewLeaveAgentApprove.class,
                NewLeaveAgentActivityTest.fromDashboard(server, R.id.missionLayout_4)).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Three items and the check_is_alle_ip_address/select request must both be seen before row
        // 1 is checked and its buttons used.
        AppTest.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3
                && server.requests().stream().anyMatch(r -> r.path.endsWith("check_is_alle_ip_address/select")));
        assertTrue(ModuleHome.texts(ScreenViews.bound(list, 1)).contains("陳美玲"));

        ScreenViews.bound(list, 1).findViewById(R.id.approve).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.confirmLinear).performClick();
        // The update-success toast marks the approval as stored, so row 0 can be read without
        // polling it.
        AppTest.waitUntil(() -> screen.getString(R.string.leave_agent_update_success).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject approved = server.rows("approve_result").get(0);
        assertEquals("1", approved.getString("result"));
        assertEquals("王大明:「核准」", approved.getString("memo"));

        ScreenViews.bound(list, 2).findViewById(R.id.reject).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.confirmLinear).performClick();
        // Confirming a send-back with an empty memo only shows a toast meaning "reason must not be
        // empty". This is checked right after the click, with no wait.
        assertEquals("事由不得為空", ShadowToast.getTextOfLatestToast());
        // The reject button is tapped again, and the test works with the latest dialog from that
        // tap.
        ScreenViews.bound(list, 2).findViewById(R.id.reject).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.memoEdit)).setText("請改日再請");
        dialog.findViewById(R.id.confirmLinear).performClick();
        // A reject is stored as the second approve_result row. The test polls it because no toast
        // is awaited for this step.
        AppTest.waitUntil(() -> server.rows("approve_result").get(1).has("result"));
        assertEquals("2", server.rows("approve_result").get(1).getString("result"));
        assertEquals("王大明:「請改日再請」", server.rows("approve_result").get(1).getString("memo"));
    }
}
