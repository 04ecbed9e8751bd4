/*
 * Exercises the screen showing who in the department is on leave on each of the next seven days.
 * The screen is built from the dashboard intent for the sixth mission tile. The test waits for the
 * combined list and counts the server calls the screen made. It then taps one entry and checks
 * that the detail screen is opened in its "from today" mode.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
public class NewLeaveAgentTodayTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("leave_agent_new");
    }

    /** Who is on leave on each of the next seven days; one opens its detail. */
    @Test
    public void leaveOfTheWeek() {
        NewLeaveAgentToday screen = Robolectric.buildActivity(NewLeaveAgentToday.class,
                NewLeaveAgentActivityTest.fromDashboard(server, R.id.missionLayout_6)).setup().get();
        RecyclerView days = screen.findViewById(R.id.recyclerView);
        // The wait waits for the complete list, 15 rows, because the rows arrive from separate
        // requests and a partial list would shift the positions read below.
        AppTest.waitUntil(() -> days.getAdapter() != null && days.getAdapter().getItemCount() == 15);
        // Exactly seven deptreqleaves requests are expected, one for each day in the week ahead;
        // sending fewer or more calls would fail this check.
        assertEquals(7, server.requests().stream().filter(r -> "deptreqleaves".equals(r.para.optString("method"))).count());
        assertTrue(ModuleHome.texts(ScreenViews.bound(days, 2)).contains("陳美玲"));
        ScreenViews.bound(days, 2).findViewById(R.id.layout).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(NewLeaveAgentMyDetail.class.getName(), detail.getComponent().getClassName());
        // fromToday tells the shared detail screen it was opened from this list rather than from
        // my own requests; it defaults to false when absent.
        assertTrue(detail.getBooleanExtra("fromToday", false));
    }
}
