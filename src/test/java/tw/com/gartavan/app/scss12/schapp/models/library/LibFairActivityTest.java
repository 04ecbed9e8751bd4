/*
 * Exercises the book fair list and one fair's books. The list row combines the fair's name with
 * its book count and shows its date range. Tapping the row opens the detail screen, whose books
 * are checked by their visible texts and by the box id that the detail request sent.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

@RunWith(RobolectricTestRunner.class)
public class LibFairActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return LibraryHome.server();
    }

    /** The book fairs, and a fair's books with whether each is out on loan. */
    @Test
    public void bookFairAndItsBooks() {
        LibFairActivity fairs = LibraryHome.open(server, "書展活動", LibFairActivity.class);
        // One fair in the data gives one row once the list has loaded.
        AppTest.waitUntil(() -> LibraryHome.count(fairs) == 1);
        View fair = LibraryHome.row(fairs, 0);
        assertEquals("冬季書展 2冊", LibraryHome.text(fair, R.id.tv_title));
        assertEquals("113/12/01 ~ 113/12/31", LibraryHome.text(fair, R.id.tv_time));
        // tv_out is visible on this fair, which is the row's sign that it has books out on loan.
        assertEquals(View.VISIBLE, fair.findViewById(R.id.tv_out).getVisibility());

        fair.findViewById(R.id.layout).performClick();
        LibFairDetailActivity detail = ScreenViews.next(fairs, LibFairDetailActivity.class);
        AppTest.waitUntil(() -> LibraryHome.count(detail) == 2);
        // The detail texts are searched across the whole window, because they can be outside the
        // list rows.
        View page = detail.getWindow().getDecorView();
        assertNotNull(ModuleHome.find(page, "小王子"));
        assertNotNull(ModuleHome.find(page, "外借中"));
        // One book shows 外借中 and the other 館內, so both loan states are displayed.
        assertNotNull(ModuleHome.find(page, "館內"));
        // The box id B1 of the fair is sent as the detail request's boxid parameter.
        assertTrue(server.requests().stream().anyMatch(r -> "B1".equals(r.para.optString("boxid"))));
    }
}
