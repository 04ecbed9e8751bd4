/*
 * Opens LeaveAgentToday from missionLayout_6 and checks the view of who is on leave in the coming
 * days. It waits for all eleven rows, counts the deptreqleaves requests the screen made, and taps
 * one entry to see that LeaveAgentMyDetail is started.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import static org.junit.Assert.assertEquals;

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

@RunWith(RobolectricTestRunner.class)
public class LeaveAgentTodayTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("leave_agent");
    }

    /** Who is on leave in the coming days; one opens its detail. */
    @Test
    public void leaveOfTheWeek() {
        LeaveAgentToday screen = Robolectric.buildActivity(LeaveAgentToday.class,
                LeaveAgentActivityTest.fromDashboard(server, R.id.missionLayout_6)).setup().get();
        RecyclerView days = screen.findViewById(R.id.recyclerView);
        // Eleven items is the fully loaded list. Waiting for it also gives every deptreqleaves
        // request time to be made before they are counted.
        AppTest.waitUntil(() -> days.getAdapter() != null && days.getAdapter().getItemCount() == 11);
        // Requests are matched by their method parameter, not their path, and exactly five must
        // have been made.
        assertEquals(5, server.requests().stream().filter(r -> "deptreqleaves".equals(r.para.optString("method"))).count());
        ScreenViews.bound(days, 2).findViewById(R.id.layout).performClick();
        // The class-name comparison passes only when next returns an Intent for LeaveAgentMyDetail
        // after the tap on row 2.
        assertEquals(LeaveAgentMyDetail.class.getName(), LeaveAgentActivityTest.next(screen, LeaveAgentMyDetail.class).getComponent().getClassName());
    }
}
