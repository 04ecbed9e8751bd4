/*
 * Tests NewLeaveAgentActivity, the dashboard of the leave_agent_new module, and supplies helpers
 * that the other leave_agent_new tests use. The dashboard test enters through the home page's hot
 * key and checks the apply action, the counts and the name. It then taps each of the eight items
 * and records the started screen class, plus its type extra. fromDashboard signs in and returns
 * the Intent a chosen item starts. next and text read started Intents and TextView contents.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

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
public class NewLeaveAgentActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("leave_agent_new");
    }

    /** The home page's leave button opens the dashboard, which loads its state and opens the form; its items open their screens. */
    @Test
    public void dashboardFromLeaveButton() {
        HomePageNewActivity home = ModuleTestKit.home(server, "t0001");
        // The hot key appears only after the home page has loaded, so the test waits for it before
        // clicking.
        AppTest.waitUntil(() -> ScreenViews.hotKey(home, "教師請假") != null);
        ScreenViews.hotKey(home, "教師請假").performClick();
        Intent intent = next(home, NewLeaveAgentActivity.class);
        // The hot key passes action "apply". With that action, the dashboard itself starts
        // NewLeaveAgentApply2, which is awaited next.
        assertEquals("apply", intent.getStringExtra("action"));

        NewLeaveAgentActivity dashboard = Robolectric.buildActivity(NewLeaveAgentActivity.class, intent).setup().get();
        // Waiting for NewLeaveAgentApply2 also waits for the dashboard's loading, after which the
        // count texts and name are filled.
        AppTest.waitUntil(() -> next(dashboard, NewLeaveAgentApply2.class) != null);
        assertEquals("2", text(dashboard, R.id.countText_4));
        assertEquals("1", text(dashboard, R.id.countText_5));
        assertEquals("1", text(dashboard, R.id.countText_6));
        assertEquals("王大明", text(dashboard, R.id.nameText));

        List<String> opened = new ArrayList<>();
        // Every item is clicked in turn, and its started Intent is taken at once so that each
        // entry in opened matches its own item.
        for (int id : new int[]{R.id.missionLayout_1, R.id.missionLayout_2, R.id.missionLayout_3, R.id.missionLayout_4,
                R.id.missionLayout_5, R.id.missionLayout_6, R.id.missionLayout_7, R.id.missionLayout_8}) {
            dashboard.findViewById(id).performClick();
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            // The regex drops everything up to the last dot, and a type extra is appended after a
            // colon. For example, NewLeaveAgentCompApprove started with type "comp" becomes
            // "NewLeaveAgentCompApprove:comp".
            opened.add(started.getComponent().getShortClassName().replaceAll(".*\\.", "")
                    + (started.hasExtra("type") ? ":" + started.getStringExtra("type") : ""));
        }
        // The three NewLeaveAgentCompApprove entries differ only by their type extra: comp, duty
        // and comp2.
        assertEquals(List.of("NewLeaveAgentSignLog", "NewLeaveAgentMyList", "NewLeaveAgentStatistics", "NewLeaveAgentApprove",
                "NewLeaveAgentCompApprove:comp", "NewLeaveAgentToday", "NewLeaveAgentCompApprove:duty", "NewLeaveAgentCompApprove:comp2"), opened);
    }

    /**
     * Signs in and opens the dashboard as its push or card does, waits until it has loaded what
     * its screens share (leave types, substitute kinds), taps item ITEM and returns the screen it opened.
     */
    static Intent fromDashboard(SchoolServer server, int item) {
        AppTest.signIn(server, "t0001", "074601");
        NewLeaveAgentActivity dashboard = Robolectric.buildActivity(NewLeaveAgentActivity.class, new Intent()).setup().get();
        // A one-element array lets the lambda store the Intent it found, because a lambda cannot
        // assign a local variable.
        Intent[] opened = new Intent[1];
        // The item is clicked again on every poll, so a click made before the dashboard was ready
        // is simply repeated.
        AppTest.waitUntil(() -> {
            dashboard.findViewById(item).performClick();
            opened[0] = shadowOf(dashboard).getNextStartedActivity();
            // Only an Intent whose component is in the leave_agent_new package is accepted. Any
            // other started Intent is dropped and the item is clicked again on the next poll.
            return opened[0] != null && opened[0].getComponent().getPackageName().length() > 0
                    && opened[0].getComponent().getClassName().contains("leave_agent_new");
        });
        return opened[0];
    }

    /**
     * Casts the view to TextView, so an id naming another kind of view throws ClassCastException.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The next screen FROM started of class SCREEN (skipping what the home page opened by itself). */
    static Intent next(Activity from, Class<?> screen) {
        // Takes started Intents off the queue one by one, discarding the ones for other classes.
        // It returns null when the queue runs out without a match.
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && !screen.getName().equals(next.getComponent().getClassName()));
        return next;
    }
}
