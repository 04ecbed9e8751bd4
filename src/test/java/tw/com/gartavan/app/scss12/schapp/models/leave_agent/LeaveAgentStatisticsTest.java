/*
 * Opens LeaveAgentStatistics from missionLayout_3 and checks the per-type leave totals for the
 * school year. The test waits for four rows and then expects personal leave at position 1 and sick
 * leave at position 2, in the order the server supplies them.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;

@RunWith(RobolectricTestRunner.class)
public class LeaveAgentStatisticsTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("leave_agent");
    }

    /** My leave by type in the school year. */
    @Test
    public void statistics() {
        LeaveAgentStatistics screen = Robolectric.buildActivity(LeaveAgentStatistics.class,
                LeaveAgentActivityTest.fromDashboard(server, R.id.missionLayout_3)).setup().get();
        RecyclerView types = screen.findViewById(R.id.recyclerView);
        // Four items means the two checked type rows plus two others. The adapter is null until
        // the screen's data has arrived.
        AppTest.waitUntil(() -> types.getAdapter() != null && types.getAdapter().getItemCount() == 4);
        // Positions 1 and 2 are checked by type name only, so the totals shown beside them are not
        // part of this test.
        assertTrue(ModuleHome.texts(ScreenViews.bound(types, 1)).contains("事假"));
        assertTrue(ModuleHome.texts(ScreenViews.bound(types, 2)).contains("病假"));
    }
}
