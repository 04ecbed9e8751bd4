/*
 * Checks the counseling home menu for a supervisor signed in as t0001: the greeting, the case
 * counts, and the four menu items, each clicked to record which screen it starts. The server comes
 * from start, which the base class calls. The test reads the server's recorded requests at the
 * end.
 */
package tw.com.gartavan.app.scss12.schapp.models.counseling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;

@RunWith(RobolectricTestRunner.class)
public class CounselingActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("counseling");
    }

    /** A supervisor's menu with the case counts; each item opens its screen. */
    @Test
    public void supervisorMenuWithCaseCounts() throws Exception {
        CounselingActivity menu = ScreenViews.open(server, "t0001", "web-counseling", CounselingActivity.class);
        RecyclerView items = menu.findViewById(R.id.recyclerView);
        LinearLayout counts = menu.findViewById(R.id.linear);
        // Menu items and counts load asynchronously, so both are awaited together: four items and
        // two count rows.
        AppTest.waitUntil(() -> items.getAdapter().getItemCount() == 4 && counts.getChildCount() == 2);
        assertEquals("王大明督導 您好", ((TextView) menu.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("1 | 處理中", ModuleHome.texts(counts.getChildAt(0)));

        List<String> opened = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            ScreenViews.bound(items, i).findViewById(R.id.cardview).performClick();
            Intent next = shadowOf(menu).getNextStartedActivity();
            // Only the simple class name is kept, by removing everything up to the last dot, so
            // the list compares bare names in click order.
            opened.add(next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
            // Screens given a person receive it as a JSON string in the peo extra, and its idno
            // must be A100000001.
            if (next.hasExtra("peo")) {
                assertEquals("A100000001", new JSONObject(next.getStringExtra("peo")).getString("idno"));
            }
        }
        assertEquals(List.of("CounselingCaseListActivity", "CounselingRecordListActivity", "CounselingPeoListActivity",
                "CounselingRecordActivity"), opened);
        // The person data is fetched from the cslpeo select path with keyword getPeoData.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("web-counseling/service/oauth_data/cslpeo/select")
                && "getPeoData".equals(r.para.optString("keyword"))));
    }
}
