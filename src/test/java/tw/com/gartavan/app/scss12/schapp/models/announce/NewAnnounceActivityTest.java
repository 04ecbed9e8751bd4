/*
 * Checks the announcement list that teacher t0001 reaches from the home screen, on a server loaded
 * with the announce data set: what the two entries show, where a link tap goes, and how an
 * attachment tap downloads the file and then opens it.
 */
package tw.com.gartavan.app.scss12.schapp.models.announce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

/**
 * Both tests open NewAnnounceActivity through ModuleHome and wait for the recycler to have an
 * adapter before reading any row.
 */
@RunWith(RobolectricTestRunner.class)
public class NewAnnounceActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("announce");
    }

    /** The school's announcements, with their importance names, dates and links. */
    @Test
    public void readsAnnouncementsWithImportanceAndLinks() {
        NewAnnounceActivity screen = ModuleHome.open(server, "t0001", "web-announce", NewAnnounceActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getItemCount());

        View first = ScreenViews.bound(list, 0);
        // The first row's texts are collected once and used as each assertion's message, so a
        // failure shows everything the row displayed.
        String texts = ModuleHome.texts(first);
        assertTrue(texts, texts.contains("運動會延期"));
        assertTrue(texts, texts.contains("重要"));
        assertTrue(texts, texts.contains("2024-10-01 公告至 2024-10-31"));
        assertTrue(texts, texts.contains("學務處 生教組長"));
        assertTrue(texts, texts.contains("schedule.pdf"));
        // The first entry has one link, so the second link view is hidden, and tapping the first
        // starts an ACTION_VIEW intent for that link's address.
        assertEquals(View.GONE, first.findViewById(R.id.urlText2).getVisibility());

        first.findViewById(R.id.urlText1).performClick();
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://school.example/sports", link.getDataString());

        assertTrue(ModuleHome.texts(ScreenViews.bound(list, 1)).contains("一般"));
        // The importance names 重要 and 一般 come from temopn_lib/select, which must be asked with
        // type 1.
        SchoolServer.Request types = server.requests().stream()
                .filter(r -> r.path.endsWith("temopn_lib/select")).findFirst().get();
        assertEquals("1", types.para.optString("type"));
    }

    /** An announcement's attachment is downloaded and opened. */
    @Test
    public void downloadsAnAttachment() throws Exception {
        NewAnnounceActivity screen = ModuleHome.open(server, "t0001", "web-announce", NewAnnounceActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> list.getAdapter() != null);
        // The download sink is taken before the tap so the saved bytes land in it; the test
        // compares them with the attachment's text, checks the server was asked for the file, and
        // expects the file to be opened with ACTION_VIEW.
        java.io.ByteArrayOutputStream saved = ModuleHome.nextDownload();
        ModuleHome.tap(list, "schedule.pdf");
        AppTest.waitUntil(() -> "下載完成".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals("%PDF-1.4 sports day schedule\n", saved.toString("UTF-8"));
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("central/074601/photoes/announce/42/schedule.pdf")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
