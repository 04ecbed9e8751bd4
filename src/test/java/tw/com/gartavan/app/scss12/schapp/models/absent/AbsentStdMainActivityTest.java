/*
 * Drives AbsentStdMainActivity as parent p0001 sees it: the child's leaves, the semester totals
 * with their dated detail, the card swipes, and the cancelling of a pending leave. Each test opens
 * the module from the home grid, then checks the shown texts together with the calls and rows the
 * server recorded.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;

/** 學生出缺席 for students and parents: AbsentStdMainActivity and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class AbsentStdMainActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("absent");
    }

    private AbsentStdMainActivity open(String user) {
        Intent intent = Screen.openFromHome(server, user, "web-absent");
        // The same web-absent entry that sends staff to AbsentMainActivity sends this user to
        // AbsentStdMainActivity.
        assertEquals(AbsentStdMainActivity.class.getName(), intent.getComponent().getClassName());
        AbsentStdMainActivity main = Robolectric.buildActivity(AbsentStdMainActivity.class, intent).setup().get();
        // The page's first load is the leave list, so tests begin once stdleave/select has gone
        // out.
        Screen.awaitCall(server, "stdleave/select");
        return main;
    }

    private RecyclerView list(AbsentStdMainActivity main) {
        // One listRecycle serves every tab, so its rows change with the tab picked.
        return Screen.own(main, R.id.listRecycle);
    }

    /**
     * A parent sees the child's leaves, semester totals (and the dated detail) and card
     * swipes. (Students cannot sign in to this build: RoleUtils keeps sch, par and sol roles.)
     */
    @Test
    public void parentSeesChildAttendance() {
        AbsentStdMainActivity main = open("p0001");
        Screen.awaitText(() -> Screen.root(main), "導師 王大明簽核中");
        // Leaves are asked for by the child's stdid 1001, not by the signed-in parent.
        assertEquals(1001, Screen.call(server, "stdleave/select").para.optInt("stdid"));
        assertTrue(Screen.shows(Screen.root(main), "林小華"));
        // A name from another student's leave must not appear.
        assertFalse("a leave of another student", Screen.shows(Screen.root(main), "張爸爸"));
        assertTrue(Screen.shows(Screen.root(main), "林小華有 1 筆缺曠紀錄，請前往補請假"));

        Screen.tapTag(Screen.own(main, R.id.modeltabLayout), "出缺統計");
        Screen.awaitText(() -> list(main), "113 學年度");
        Screen.tap(list(main), "病假");
        Intent detailIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(AbsentStdDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        AbsentStdDetailActivity detail = Robolectric.buildActivity(AbsentStdDetailActivity.class, detailIntent).setup().get();
        Screen.awaitText(() -> Screen.root(detail), "第一節、第二節");
        assertEquals(1001, Screen.call(server, "smscalc/select").para.optInt("stdid"));
        assertFalse(Screen.shows(Screen.root(detail), "第三節"));

        Screen.tapTag(Screen.own(main, R.id.modeltabLayout), "到離校刷卡");
        Screen.awaitText(() -> Screen.root(main), "遲到 1");
        // Card swipes come from rfidattend/select with method stdlist, giving two rows for the
        // child.
        assertEquals("stdlist", Screen.call(server, "rfidattend/select").para.optString("method"));
        assertEquals(2, list(main).getAdapter().getItemCount());
    }

    /** A parent opens a pending leave of their child and cancels it. */
    @Test
    public void parentCancelsPendingLeave() {
        AbsentStdMainActivity main = open("p0001");
        Screen.awaitText(() -> Screen.root(main), "導師 王大明簽核中");
        // The row is taken once and reused: after the detail screen has started, its sendBtn
        // cancels the same leave.
        View row = Screen.row(list(main), "導師 王大明簽核中");

        Screen.tapId(row, R.id.layout);
        Intent detailIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(StdLeaveDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        StdLeaveDetailActivity detail = Robolectric.buildActivity(StdLeaveDetailActivity.class, detailIntent).setup().get();
        View page = Screen.root(detail);
        assertTrue(Screen.allTexts(page), Screen.shows(page, "發燒"));
        assertTrue(Screen.shows(page, "家長 林爸爸"));

        Screen.tapId(row, R.id.sendBtn);
        AppTest.waitUntil(() -> "註銷成功".equals(ShadowToast.getTextOfLatestToast()));
        // Cancelling deletes leave 1 on the server, leaving one row.
        assertEquals(1, Screen.call(server, "stdleave/delete").para.optInt("id"));
        assertEquals(1, server.rows("stdleave").size());
    }
}
