/*
 * Exercises the SR book list. Choosing SR書目 in the library menu shows a grade picker dialog, and
 * the chosen grade decides which books the list screen requests and what its header shows.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

@RunWith(RobolectricTestRunner.class)
public class LibSrListActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return LibraryHome.server();
    }

    /** The books of a reading (SR) grade. */
    @Test
    public void booksOfReadingGrade() {
        LibActivity menu = LibraryHome.open(server);
        LibraryHome.tap(menu, "SR書目");
        // Item index 2 is the third entry of the picker, which the next assertions show to be
        // grade three.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        LibSrListActivity books = ScreenViews.next(menu, LibSrListActivity.class);
        AppTest.waitUntil(() -> LibraryHome.count(books) == 1);
        View page = books.getWindow().getDecorView();
        assertEquals("三年級", LibraryHome.text(page, R.id.tv_fit));
        assertEquals("西遊記", LibraryHome.text(LibraryHome.row(books, 0), R.id.tv_name));
        // The list request sends the grade as book_sr "3", one more than the picker index that was
        // clicked.
        assertEquals("3", server.requests().stream().filter(r -> "list".equals(r.para.optString("method"))).findFirst().get().para.optString("book_sr"));
    }
}
