/*
 * Exercises class borrowing records in three steps: the list of classes, one class's borrowers,
 * and one pupil's loans and history. Each step taps a row and then builds the recorded next
 * activity with ScreenViews.next. Each list is checked only after its asynchronous load reaches
 * the expected row count.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import static org.junit.Assert.assertEquals;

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
public class LibClsListActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return LibraryHome.server();
    }

    /** A class's borrowers, then one pupil's loans and history. */
    @Test
    public void classBorrowersAndPupilRecord() {
        LibClsListActivity classes = LibraryHome.open(server, "班級借閱紀錄", LibClsListActivity.class);
        // The class is chosen by its visible name rather than by position, so the order of classes
        // in the data does not matter.
        ModuleHome.tap(classes.findViewById(R.id.recyclerView), "一年一班");
        LibStdListActivity pupils = ScreenViews.next(classes, LibStdListActivity.class);
        AppTest.waitUntil(() -> LibraryHome.count(pupils) == 1);
        View pupil = LibraryHome.row(pupils, 0);
        assertEquals("1號 林小華", LibraryHome.text(pupil, R.id.tv_name));
        // The summary is built from three counts, each ending with ｜, including the last.
        assertEquals("可借 3 本｜已借 2 本｜逾期 1 本｜", LibraryHome.text(pupil, R.id.tv_subname));

        pupil.findViewById(R.id.layout).performClick();
        LibRecActivity record = ScreenViews.next(pupils, LibRecActivity.class);
        // The record list is flat: section headings at positions 0 and 2, each followed by its
        // books. Here that is one current loan and one history entry, four rows in all.
        AppTest.waitUntil(() -> LibraryHome.count(record) == 4);
        assertEquals("借閱中 1本", LibraryHome.text(LibraryHome.row(record, 0), R.id.tv_title));
        assertEquals("借閱紀錄 1本", LibraryHome.text(LibraryHome.row(record, 2), R.id.tv_title));
        // Row 1 is the book under the 借閱中 heading, which shows that headings and books share one
        // adapter.
        assertEquals("小王子", LibraryHome.text(LibraryHome.row(record, 1), R.id.tv_name));
    }
}
