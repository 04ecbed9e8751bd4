/*
 * Checks QualaTroRouter.resolveMessageIntent against a signed-in home page. The call fills the
 * given intent with a target screen and returns true when the module is among the user's rights;
 * otherwise it returns false and shows a toast.
 */
package app.qualatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.Screen;
import tw.com.gartavan.app.scss12.schapp.models.guard.GuardActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentActivity;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroActivity;

/** Where a message's module and action lead, for the signed-in teacher's module rights. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class QualaTroRouterTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("homepage");
    }

    @Test
    public void routesByModuleRight() throws Exception {
        // The home page signs in against the homepage server, whose module rights decide the
        // routes checked below.
        HomePageNewActivity home = Screen.home(server, null);

        Intent approve = new Intent();
        assertTrue(QualaTroRouter.resolveMessageIntent(home, approve, new JSONObject().put("module", "web-leave_agent").put("action", "approve")));
        assertEquals(LeaveAgentActivity.class.getName(), approve.getComponent().getClassName());

        Intent visitor = new Intent();
        assertTrue(QualaTroRouter.resolveMessageIntent(home, visitor, new JSONObject().put("module", "web-guard").put("action", "detail")));
        assertEquals(GuardActivity.class.getName(), visitor.getComponent().getClassName());

        Intent other = new Intent();
        // An action with no screen of its own still routes, falling back to QualaTroActivity.
        assertTrue(QualaTroRouter.resolveMessageIntent(home, other, new JSONObject().put("module", "web-lunchmgt").put("action", "none")));
        assertEquals(QualaTroActivity.class.getName(), other.getComponent().getClassName());

        Intent survey = new Intent();
        // app-survey123 is not among the rights, so resolving fails and the missing-right toast is
        // shown.
        assertFalse(QualaTroRouter.resolveMessageIntent(home, survey, new JSONObject().put("module", "app-survey123").put("action", "survey")));
        assertEquals("沒有模組權限", ShadowToast.getTextOfLatestToast());
    }
}
