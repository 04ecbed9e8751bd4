/*
 * Checks the app announcement list and its detail screen after the teacher signs in. The list must
 * be loaded with a "list" request that carries schno. Tapping an entry must open the detail
 * screen, which is built from that intent and must show the title and body.
 */
package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class MaintainAnnounceActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("homepage");
    }

    /** The app's announcements are listed and one is read in full. */
    @Test
    public void listsAnnouncementsAndShowsOne() {
        // Signs in through the home page first, so the announcement screen starts with a signed-in
        // app.
        Screen.home(server, null);
        MaintainAnnounceActivity list = Robolectric.buildActivity(MaintainAnnounceActivity.class, new Intent()).setup().get();
        View rows = list.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> Screen.texts(rows).contains("APP 新版上線"));
        // reduce((a, b) -> b) keeps the last matching request, so the list load made by this
        // screen is checked rather than an earlier one.
        assertEquals("list", server.requests().stream().filter(r -> r.path.endsWith("rest/service/announce")
                && r.para.has("schno")).reduce((a, b) -> b).get().para.optString("method"));

        Screen.tap(rows, "APP 新版上線");
        Intent open = Screen.started(MaintainAnnounceDetailActivity.class);
        // Robolectric only records the start, so the detail is built here from the intent the list
        // sent.
        MaintainAnnounceDetailActivity detail = Robolectric.buildActivity(MaintainAnnounceDetailActivity.class, open).setup().get();
        assertTrue(Screen.texts(detail.getWindow().getDecorView()).contains("新增首頁卡片設定。"));
        assertTrue(Screen.texts(detail.getWindow().getDecorView()).contains("APP 新版上線"));
    }
}
