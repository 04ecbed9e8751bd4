/*
 * Exercises the leave statistics screen, which lists my leave by type for the school year, and its
 * drill-down into the approved requests of one type. The statistics activity is built from the
 * dashboard intent for the third mission tile. Tapping a row produces an intent, and that intent
 * is then used to build the detail activity, so the extras chosen by the first screen drive the
 * second screen's query.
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
public class NewLeaveAgentStatisticsTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("leave_agent_new");
    }

    /** My leave by type in the school year; a type opens its approved requests. */
    @Test
    public void statisticsByType() {
        NewLeaveAgentStatistics screen = Robolectric.buildActivity(NewLeaveAgentStatistics.class,
                NewLeaveAgentActivityTest.fromDashboard(server, R.id.missionLayout_3)).setup().get();
        RecyclerView types = screen.findViewById(R.id.recyclerView);
        // Three rows means the period header at position 0 plus two leave types, as the following
        // assertions read them.
        AppTest.waitUntil(() -> types.getAdapter() != null && types.getAdapter().getItemCount() == 3);
        assertTrue(ModuleHome.texts(ScreenViews.bound(types, 0)).contains("113/08/01 ~ 114/07/31"));
        // The day-and-hour text confirms the screen formats a leave total of less than a day as 0日
        // followed by the hours.
        assertTrue(ModuleHome.texts(ScreenViews.bound(types, 2)).contains("0日4時"));
        // The click target is the row's inner layout, not the item view itself, because that is
        // where the row's listener is attached.
        ScreenViews.bound(types, 1).findViewById(R.id.layout).performClick();
        Intent detailIntent = shadowOf(screen).getNextStartedActivity();
        // The extra "no" carries the leave type code of row 1 to the detail screen; "01" is the
        // code in the test data.
        assertEquals("01", detailIntent.getStringExtra("no"));
        NewLeaveAgentStatisticsDetail detail = Robolectric.buildActivity(NewLeaveAgentStatisticsDetail.class, detailIntent).setup().get();
        RecyclerView requests = detail.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> requests.getAdapter() != null && requests.getAdapter().getItemCount() == 2);
        assertTrue(ModuleHome.texts(ScreenViews.bound(requests, 1)).contains("家中有事"));
    }
}
