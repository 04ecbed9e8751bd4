/*
 * Tests the leave-agent dashboard on three ways in: its grid item, the home page's leave hot key,
 * and an approval push. The dashboard loads several replies in turn, and the tests wait for the
 * last of them by reading its private reqStatueStats field through reflection. fromDashboard, text
 * and next are package-wide static helpers that other tests in the package use to reach the
 * dashboard's screens. next skips started activities that do not belong to this module.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

@RunWith(RobolectricTestRunner.class)
public class LeaveAgentActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        // Every test reads the leave_agent data folder.
        return AppTest.server("leave_agent");
    }

    /** The module's grid item opens the dashboard with its counts; its items open their screens. */
    @Test
    public void dashboardFromGrid() {
        LeaveAgentActivity dashboard = ScreenViews.open(server, "t0001", "web-leave_agent", LeaveAgentActivity.class);
        // The counts 2, 2 and 1 come from the data; reqStatueStats is set only when its reply
        // arrives, and it comes after the counts.
        AppTest.waitUntil(() -> "2".equals(text(dashboard, R.id.countText_4)) && "2".equals(text(dashboard, R.id.countText_5))
                && "1".equals(text(dashboard, R.id.countText_6)) && loaded(dashboard, "reqStatueStats"));
        ScreenViews.pause();
        List<String> opened = new ArrayList<>();
        for (int id : new int[]{R.id.applicationLinear, R.id.missionLayout_1, R.id.missionLayout_2, R.id.missionLayout_3,
                R.id.missionLayout_4, R.id.missionLayout_5, R.id.missionLayout_6}) {
            dashboard.findViewById(id).performClick();
            // Drops everything up to the last dot, so a.b.LeaveAgentApply becomes LeaveAgentApply.
            opened.add(next(dashboard, null).getComponent().getShortClassName().replaceAll(".*\\.", ""));
        }
        // The order follows the ids tapped above, one screen per item.
        assertEquals(List.of("LeaveAgentApply", "LeaveAgentSignLog", "LeaveAgentMyList", "LeaveAgentStatistics", "LeaveAgentApprove",
                "LeaveAgentCompApprove", "LeaveAgentToday"), opened);
    }

    /** Without the new attendance module, the home page's leave button opens this module's form. */
    @Test
    public void leaveButtonOpensForm() {
        HomePageNewActivity home = ModuleTestKit.home(server, "t0001");
        // The hot key appears only once the home page has loaded its modules.
        AppTest.waitUntil(() -> ScreenViews.hotKey(home, "教師請假") != null);
        ScreenViews.hotKey(home, "教師請假").performClick();
        assertEquals(LeaveAgentApply.class.getName(), next(home, LeaveAgentApply.class).getComponent().getClassName());
    }

    /** The approval push opens the dashboard, which goes on to the approvals. */
    @Test
    public void approvalPushOpensApprovals() {
        AppTest.signIn(server, "t0001", "074601");
        // fromMsg with action approve stands for the push; the dashboard forwards it on to the
        // approvals by itself.
        LeaveAgentActivity dashboard = Robolectric.buildActivity(LeaveAgentActivity.class,
                new Intent().putExtra("fromMsg", true).putExtra("action", "approve")).setup().get();
        assertEquals(LeaveAgentApprove.class.getName(), next(dashboard, LeaveAgentApprove.class).getComponent().getClassName());
    }

    /** Signs in, opens the dashboard, waits until it has loaded, taps ITEM and returns the screen it opened. */
    static Intent fromDashboard(SchoolServer server, int item) {
        AppTest.signIn(server, "t0001", "074601");
        LeaveAgentActivity dashboard = Robolectric.buildActivity(LeaveAgentActivity.class, new Intent()).setup().get();
        // Waits for the reqstatue/select request and for the last count to be filled in before
        // relying on the dashboard.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("reqstatue/select"))
                && !"".equals(text(dashboard, R.id.countText_6)));
        // the statistics item passes on the leave state, whose reply comes after the others
        AppTest.waitUntil(() -> loaded(dashboard, "reqStatueStats"));
        ScreenViews.pause();
        dashboard.findViewById(item).performClick();
        return next(dashboard, null);
    }

    /**
     * A renamed or missing field raises IllegalStateException, so a change in the activity fails
     * the tests instead of waiting forever.
     */
    private static boolean loaded(LeaveAgentActivity dashboard, String field) {
        try {
            java.lang.reflect.Field value = LeaveAgentActivity.class.getDeclaredField(field);
            value.setAccessible(true);
            return value.get(dashboard) != null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Assumes the view is a TextView; any other view type raises a cast error.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The next screen FROM started of class SCREEN (null: of this module), skipping what sign-in and the home page opened. */
    static Intent next(Activity from, Class<?> screen) {
        // Each getNextStartedActivity call removes that Intent, so the skipped ones are gone, and
        // null is returned if none matches.
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && !(screen == null ? next.getComponent().getClassName().contains(".leave_agent.")
                : screen.getName().equals(next.getComponent().getClassName())));
        return next;
    }
}
