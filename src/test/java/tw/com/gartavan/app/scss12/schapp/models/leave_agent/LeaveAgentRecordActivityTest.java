/*
 * Checks LeaveAgentRecordActivity, the list of irregular sign-ins. It signs in directly instead of
 * going through a dashboard and starts the screen with an empty Intent. It waits for two list
 * entries, taps the second, and expects the today layout to show the leave holder's name.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;

@RunWith(RobolectricTestRunner.class)
public class LeaveAgentRecordActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("leave_agent");
    }

    /** The home card's record of irregular sign-ins; a row shows its times. */
    @Test
    public void irregularSignIns() {
        // Signing in first is needed because the screen is started with an empty Intent and has no
        // dashboard to come from.
        AppTest.signIn(server, "t0001", "074601");
        LeaveAgentRecordActivity screen = Robolectric.buildActivity(LeaveAgentRecordActivity.class, new Intent()).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        AppTest.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The row view is built with getView and passed with position 1 and id 1, as a tap on the
        // second entry would deliver them.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The tap makes today_layout visible; before that its visibility is not asserted.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.today_layout).getVisibility());
        assertEquals("陳美玲", LeaveAgentActivityTest.text(screen, R.id.leave_name));
    }
}
