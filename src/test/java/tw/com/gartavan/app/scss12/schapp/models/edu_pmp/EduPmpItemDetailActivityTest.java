/*
 * Covers the project detail screen. Before each test it loads the module home, so the position
 * store knows department ids, then opens detail for item i1 with auth "1" and the person JSON from
 * EduPmpItemListActivityTest. Tests open a department with openDepartment() and act on reply rows
 * or on the toolbar menu through menu(). They use reloaded() to wait until the screen has read the
 * project again, because actions refresh it and its toolbar fragment is shown anew.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_pmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.PositionStore;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

@RunWith(RobolectricTestRunner.class)
public class EduPmpItemDetailActivityTest extends StandInTest {
    private EduPmpItemDetailActivity screen;
    private RecyclerView replies;

    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("edu_pmp");
    }

    @Before
    public void open() throws Exception {
        ModuleTestKit.home(server, "t0001");
        // The detail screen relies on position "11" mapping to department "01". That mapping comes
        // from the home load, so the test waits for it first.
        AppTest.waitUntil(() -> "01".equals(PositionStore.getInstance(RuntimeEnvironment.getApplication()).getDeptIdByPos("11")));
        Intent intent = new Intent().putExtra("uuid", "i1").putExtra("data", "{\"uuid\":\"i1\"}").putExtra("auth", "1")
                .putExtra("person", EduPmpItemListActivityTest.PERSON);
        screen = Robolectric.buildActivity(EduPmpItemDetailActivity.class, intent).setup().get();
        replies = screen.findViewById(R.id.recyclerView);
        // At first the list shows one department row. Tapping it replaces that row with the
        // department's replies.
        AppTest.waitUntil(() -> replies.getAdapter().getItemCount() == 1);
        assertEquals("校園安全檢查", ((TextView) screen.findViewById(R.id.nameText)).getText().toString());
        // The fund is shown with a currency sign and a thousands separator.
        assertEquals("$5,000", ((TextView) screen.findViewById(R.id.fundText)).getText().toString());
    }

    /** A department's replies; the first-level review passes one; a teacher is assigned. */
    @Test
    public void reviewReplyAndAssignTeacher() throws Exception {
        openDepartment();
        // Row 1 is the reply that has already passed the first review level.
        View reviewed = ScreenViews.row(replies, 1);
        assertEquals("一層審核通過", ((TextView) reviewed.findViewById(R.id.verifyText)).getText().toString());
        reviewed.findViewById(R.id.verifyBtn).performClick();
        AppTest.waitUntil(() -> "審閱成功".equals(ShadowToast.getTextOfLatestToast()));
        // The review makes the screen read the project a second time. reloaded(2) waits for that,
        // so openDepartment taps the list as shown again.
        reloaded(2);
        // The reviewed reply is the first edupmp_reply row and keeps teaid 101 with its idno.
        JSONObject rp1 = server.rows("edupmp_reply").get(0);
        assertEquals(101, rp1.getInt("teaid"));
        assertEquals("A100000001", rp1.getString("idno"));

        openDepartment();
        screen.findViewById(R.id.teaBtn).performClick();
        // Picker item 1 is the second teacher, and the assignment lands as the third edupmp_reply
        // row with teaid 102.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppTest.waitUntil(() -> "指派成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject assigned = server.rows("edupmp_reply").get(2);
        assertEquals("陳美玲", assigned.getString("teaname"));
        assertEquals(102, assigned.getInt("teaid"));
    }

    /** The unreported reply is reminded and I may report it; the one under review is sent back. */
    @Test
    public void remindReportAndSendBack() throws Exception {
        openDepartment();
        View mine = ScreenViews.row(replies, 0);
        assertEquals("我要回報", ((TextView) mine.findViewById(R.id.reportText)).getText().toString());
        // Row 0 is the unreported reply. Reminding it sends method remind_reply with uuid rp2.
        mine.findViewById(R.id.noticeBtn).performClick();
        AppTest.waitUntil(() -> "提醒成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.requests().stream().anyMatch(r -> "remind_reply".equals(r.para.optString("method"))
                && "rp2".equals(r.para.optString("uuid"))));

        ScreenViews.row(replies, 0).findViewById(R.id.reportBtn).performClick();
        Intent report = shadowOf(screen).getNextStartedActivity();
        assertEquals(EduPmpReplyNewActivity.class.getName(), report.getComponent().getClassName());
        // The report screen receives the reply as JSON and an order extra of 2.
        assertEquals("rp2", new JSONObject(report.getStringExtra("reply")).getString("uuid"));
        assertEquals(2, report.getIntExtra("order", 0));

        // Sending back asks first, and the wait ends once a reject request for rp1 has been seen.
        ScreenViews.row(replies, 1).findViewById(R.id.againBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> "reject".equals(r.para.optString("method"))
                && "rp1".equals(r.para.optString("uuid"))));
    }

    /** The creator concludes the project, may then restart it, and deletes it. */
    @Test
    public void concludeThenDelete() {
        menu("我要結案");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> "結案成功".equals(ShadowToast.getTextOfLatestToast()));
        // Concluding must leave every i1 row of edupmp_item with status "2".
        assertTrue(server.rows("edupmp_item").stream().filter(r -> "i1".equals(r.optString("uuid"))).allMatch(r -> "2".equals(r.optString("status"))));

        // The menu is used again only after the post-conclude reload has finished.
        reloaded(2);
        menu("重啟專案");
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(EduPmpItemRestartActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("i1", restart.getStringExtra("uuid"));

        menu("刪除專案");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After deletion the screen finishes, and the i1 row is gone from edupmp_item.
        AppTest.waitUntil(() -> screen.isFinishing());
        assertEquals("刪除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(server.rows("edupmp_item").stream().anyMatch(r -> "i1".equals(r.optString("uuid"))));
    }

    /**
     * Taps the department row, then checks that the header reports two replies and that the list
     * holds both.
     */
    private void openDepartment() {
        ScreenViews.row(replies, 0).findViewById(R.id.layout).performClick();
        assertEquals("共有2次回報", ((TextView) screen.findViewById(R.id.orderText)).getText().toString());
        assertEquals(2, replies.getAdapter().getItemCount());
    }

    /** Waits until the project was read COUNT times and the screen has shown it again, toolbar included (its reply comes a moment after the request). */
    private void reloaded(int count) {
        // The time floor is 1500 ms from now, and the other conditions only count once it has
        // passed. executePendingTransactions returns false when nothing was pending, so the last
        // condition also flushes fragment changes.
        long replied = System.currentTimeMillis() + 1500;
        AppTest.waitUntil(() -> System.currentTimeMillis() > replied
                && server.requests().stream().filter(r -> "detail".equals(r.para.optString("method"))).count() >= count
                && screen.getSupportFragmentManager().findFragmentById(R.id.modeltopLayout).getView() != null
                && !screen.getSupportFragmentManager().executePendingTransactions());
    }

    /** Opens the toolbar's "more" menu and taps TITLE in it. */
    private void menu(String title) {
        ScreenViews.toolbar(screen, R.id.moreBtn).performClick();
        // The popup is built after the click is handled, so a pause comes before the item is
        // looked up by its title.
        ScreenViews.pause();
        ScreenViews.popupItem(screen, title);
    }
}
