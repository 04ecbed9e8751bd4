/*
 * Drives the counseling case list screen against the server from start(). It signs in, builds the
 * activity, waits for the first asynchronous load and then checks the stage tabs. It switches
 * stage by tapping a tab, confirms the request that tap sent, and checks which screen opening a
 * case starts.
 */
package tw.com.gartavan.app.scss12.schapp.models.counseling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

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
public class CounselingCaseListActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("counseling");
    }

    /** One tab per stage with its count; the first stage's cases show, another tab's on a tap; a case opens. */
    @Test
    public void casesPerStage() {
        AppTest.signIn(server, "t0001", "074601");
        CounselingCaseListActivity screen = Robolectric.buildActivity(CounselingCaseListActivity.class, new Intent()).setup().get();
        LinearLayout tabs = screen.findViewById(R.id.linear_tab);
        RecyclerView cases = screen.findViewById(R.id.recyclerView);
        // The list fills only after a server reply, so the test polls until the first stage's
        // single case is bound before reading any text.
        AppTest.waitUntil(() -> cases.getAdapter().getItemCount() == 1);
        assertEquals("處理中 1 | 已結案 1", ModuleHome.texts(tabs));
        assertTrue(ModuleHome.texts(ScreenViews.bound(cases, 0)), ModuleHome.texts(ScreenViews.bound(cases, 0)).contains("林小華 青山國小 一年級"));

        tabs.getChildAt(1).performClick();
        AppTest.waitUntil(() -> ModuleHome.texts(ScreenViews.bound(cases, 0)).contains("張志明"));
        // The second tab's cases come from a new request, and at least one request must have
        // carried csl_stage "1". The wait above has already seen that tab's case bound.
        assertTrue(server.requests().stream().anyMatch(r -> "1".equals(r.para.optString("csl_stage"))));

        ScreenViews.bound(cases, 0).findViewById(R.id.cardview).performClick();
        // Robolectric records started activities instead of launching them, so the intent is read
        // back from the shadow. Its uuid extra identifies the tapped case, c2.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CounselingCaseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("c2", next.getStringExtra("uuid"));
    }
}
