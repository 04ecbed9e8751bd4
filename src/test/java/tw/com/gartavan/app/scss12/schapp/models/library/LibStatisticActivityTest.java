/*
 * Exercises the borrowing statistics screen: today's circulation figures, the last update time,
 * and the class and pupil rankings. The rankings are built as children of plain LinearLayouts, so
 * they are read by child index rather than through an adapter.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;

@RunWith(RobolectricTestRunner.class)
public class LibStatisticActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return LibraryHome.server();
    }

    /** Borrowing figures and the class and pupil rankings. */
    @Test
    public void borrowingFiguresAndRanking() {
        LibStatisticActivity stats = LibraryHome.open(server, "借閱統計", LibStatisticActivity.class);
        View page = stats.getWindow().getDecorView();
        // The pupil ranking and today's figure come from separate replies, so both are awaited
        // before anything is read.
        AppTest.waitUntil(() -> ((ViewGroup) stats.findViewById(R.id.linear_rank_std)).getChildCount() == 1
                && "12人 / 30冊".equals(LibraryHome.text(page, R.id.tv_total_today)));
        assertEquals("最後更新 2024/12/09 08:00", LibraryHome.text(page, R.id.tv_update_time));
        // The first child of the class ranking is the top class, showing its name and its book
        // count with the 本 suffix.
        View cls = ((ViewGroup) stats.findViewById(R.id.linear_rank_cls)).getChildAt(0);
        assertEquals("一年一班", LibraryHome.text(cls, R.id.tv_name));
        assertEquals("25本", LibraryHome.text(cls, R.id.tv_content));
        View std = ((ViewGroup) stats.findViewById(R.id.linear_rank_std)).getChildAt(0);
        // A pupil's ranking entry joins the pupil's name and class with one space.
        assertEquals("林小華 一年一班", LibraryHome.text(std, R.id.tv_name));
    }
}
