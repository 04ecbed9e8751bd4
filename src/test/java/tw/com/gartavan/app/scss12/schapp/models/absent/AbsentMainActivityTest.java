/*
 * Drives AbsentMainActivity as staff see it, through the roll-call page and the pending, query and
 * statistics tabs of the leave page. Each test opens the module from the home grid with open, then
 * taps rows and dialogs through Screen. It checks both what the page shows and what reached the
 * server: the recorded calls with their parameters, and the rows the server keeps. t0001 plays the
 * class teacher of class 101, t0002 a roll-call teacher for the whole school, and t0003 a teacher
 * without a class.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentSchoolActivity;

/** 學生出缺席 for staff: the roll-call page and the leave page of AbsentMainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AbsentMainActivityTest extends StandInTest {
    /**
     * Builds the server from the "absent" data, which holds the users, leaves, absences and roll
     * calls that the assertions below expect.
     */
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("absent");
    }

    private AbsentMainActivity open(String user) {
        Intent intent = Screen.openFromHome(server, user, "web-absent");
        // Staff are routed from the web-absent grid entry to AbsentMainActivity. Asserting the
        // class makes a routing change fail here rather than deep inside a test.
        assertEquals(AbsentMainActivity.class.getName(), intent.getComponent().getClassName());
        AbsentMainActivity main = Robolectric.buildActivity(AbsentMainActivity.class, intent).setup().get();
        // Returning only after setnabsdate/select has been sent means every test starts with the
        // day's load under way. confirmCadreLessonRollcall counts this as the first such call.
        Screen.awaitCall(server, "setnabsdate/select");
        return main;
    }

    private RecyclerView rollcallList(AbsentMainActivity main) {
        // This is looked up with own, so a toolbar view sharing the id is never returned.
        return Screen.own(main, R.id.recyclerView);
    }

    private RecyclerView leaveList(AbsentMainActivity main) {
        return Screen.own(main, R.id.absentRecyclerView);
    }

    private void openLeavePage(AbsentMainActivity main) {
        // Tabs are picked by their shown label, so renaming a tab breaks every leave-page test.
        Screen.tapTag(Screen.own(main, R.id.modeltabLayout), "學生請假");
    }

    /** A class teacher sees the day's card swipes, class and lesson roll calls and absences. */
    @Test
    public void rollcallPageShowsTheDay() {
        AbsentMainActivity main = open("t0001");
        // Waiting for the three rows and the absence summary together means the assertions below
        // read a fully loaded page.
        AppTest.waitUntil(() -> rollcallList(main).getAdapter().getItemCount() == 3
                && Screen.shows(Screen.root(main), "今日有 1 名學生缺曠"));
        View root = Screen.root(main);
        // Passing every shown text as the message makes a failure print what the page held.
        assertTrue(Screen.allTexts(root), Screen.shows(root, "到校刷卡1人"));
        assertTrue(Screen.shows(root, "一年一班 班級點名"));
        assertTrue(Screen.shows(root, "第二節 一年一班 國語"));
        // The class id goes out as classid to rfidattendgroup/select, but as clsno to
        // nabsdate/select.
        assertEquals("101", Screen.call(server, "rfidattendgroup/select").para.optString("classid"));
        assertEquals("101", Screen.call(server, "nabsdate/select").para.optString("clsno"));

        Screen.tapId(Screen.row(rollcallList(main), "一年一班 班級點名"), R.id.layout);
        // The class roll-call row starts MorningAbsentClassActivity with rollcall_type "1"; the
        // lesson row in the next test sends "2".
        Intent rollcall = shadowOf(main).getNextStartedActivity();
        assertEquals(MorningAbsentClassActivity.class.getName(), rollcall.getComponent().getClassName());
        assertEquals("101", rollcall.getStringExtra("classid"));
        assertEquals("1", rollcall.getStringExtra("rollcall_type"));
    }

    /** A roll-call teacher sees the school's roll calls of the day and opens one. */
    @Test
    public void rollcallTeacherSeesTheWholeSchool() {
        AbsentMainActivity main = open("t0002");
        Screen.awaitText(() -> Screen.root(main), "尚未完成 2班");
        // A roll-call teacher's page loads the whole school through stdattend/select with method
        // getAllRollCallData.
        assertEquals("getAllRollCallData", Screen.call(server, "stdattend/select").para.optString("method"));
        View root = Screen.root(main);
        assertTrue(Screen.shows(root, "完成點名 1班"));

        Screen.tapId(Screen.row(rollcallList(main), "第二節"), R.id.layout);
        Intent school = shadowOf(main).getNextStartedActivity();
        assertEquals(MorningAbsentSchoolActivity.class.getName(), school.getComponent().getClassName());
        assertEquals("2", school.getStringExtra("rollcall_type"));
        // absorder travels as an int. A missing extra would give the default 0, so 2 proves the
        // lesson order was sent.
        assertEquals(2, school.getIntExtra("absorder", 0));
    }

    /** The teacher approves one leave and returns another with a reason. */
    @Test
    public void approveAndReturnLeaves() throws Exception {
        AbsentMainActivity main = open("t0001");
        openLeavePage(main);
        // The leave list has no adapter until its data arrives, hence the null check before
        // counting.
        AppTest.waitUntil(() -> leaveList(main).getAdapter() != null && leaveList(main).getAdapter().getItemCount() == 2);

        Screen.tapId(Screen.row(leaveList(main), "林小華"), R.id.approveBtn);
        assertTrue(Screen.shows(Screen.dialog(), "確定要核准 林小華 的假單？"));
        Screen.tapId(Screen.dialog(), R.id.confirmBtn);
        AppTest.waitUntil(() -> Screen.call(server, "stdleave/update") != null && Screen.shows(Screen.dialog(), "核准成功"));
        assertEquals(1, Screen.call(server, "stdleave/update").para.getInt("id"));
        // The success dialog is closed before the next row is tapped.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        Screen.tapId(Screen.row(leaveList(main), "張志明"), R.id.rejectBtn);
        View confirm = Screen.dialog();
        ((EditText) confirm.findViewById(R.id.memoEdit)).setText("請附就醫證明");
        Screen.tapId(confirm, R.id.confirmBtn);
        AppTest.waitUntil(() -> Screen.shows(Screen.dialog(), "退回成功"));
        // The second stored leave now holds result "2" and the typed reason as sign_memo.
        JSONObject returned = server.rows("stdleave").get(1);
        assertEquals("2", returned.optString("result"));
        assertEquals("請附就醫證明", returned.optString("sign_memo"));
    }

    /** Leaves are ticked and approved together; none ticked gets the code's notice. */
    @Test
    public void approveTickedLeavesTogether() {
        AbsentMainActivity main = open("t0001");
        openLeavePage(main);
        AppTest.waitUntil(() -> leaveList(main).getAdapter() != null && leaveList(main).getAdapter().getItemCount() == 2);

        Screen.click(Screen.own(main, R.id.approveMultiSendBtn));
        // With no leave ticked, the batch send shows only this notice.
        assertEquals("請先選擇假單", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Screen.click(Screen.own(main, R.id.approveSelectAllBtn));
        assertTrue(Screen.shows(Screen.root(main), "已選擇 2筆假單"));
        Screen.click(Screen.own(main, R.id.approveMultiSendBtn));
        assertTrue(Screen.shows(Screen.dialog(), "確定要批次核准 2筆假單？"));
        Screen.tapId(Screen.dialog(), R.id.confirmBtn);
        // Two ticked leaves give two stdleave/update calls, one per leave, before the success
        // dialog shows.
        AppTest.waitUntil(() -> Screen.count(server, "stdleave/update") == 2 && Screen.shows(Screen.dialog(), "核准成功"));
    }

    /** The class teacher cancels a leave from the leave query. */
    @Test
    public void cancelLeaveFromQuery() {
        AbsentMainActivity main = open("t0001");
        openLeavePage(main);
        Screen.tapTag(Screen.own(main, R.id.switchTabLayout), "假單查詢");
        // The pending list and the query share absentRecyclerView and both hold two rows, so the
        // count alone cannot tell them apart. Waiting for the call with method "normal" shows the
        // query has loaded.
        AppTest.waitUntil(() -> "normal".equals(methodOf("stdleave/select")) && leaveList(main).getAdapter().getItemCount() == 2);

        // On a query row, sendBtn cancels the leave; after confirming, the server keeps only the
        // leave with id 2.
        Screen.tapId(Screen.row(leaveList(main), "林小華"), R.id.sendBtn);
        assertEquals("確定要註銷 林小華 的假單？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Screen.click(ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        AppTest.waitUntil(() -> "註銷成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.rows("stdleave").size());
        assertEquals(2, server.rows("stdleave").get(0).optInt("id"));
    }

    /** From the day's absences the teacher reminds a parent and sees the notice record. */
    @Test
    public void remindParentOfAbsentStudent() {
        AbsentMainActivity main = open("t0001");
        AppTest.waitUntil(() -> Screen.shows(Screen.root(main), "今日有 1 名學生缺曠"));
        // The absence summary opens a dialog of the day's absences, and a student's row there
        // leads to the parents who can be notified.
        Screen.click(Screen.own(main, R.id.rollcallAbsentLayout));
        assertTrue(Screen.shows(Screen.dialog(), "共 1 筆缺曠紀錄"));
        Screen.tapId(Screen.row((android.view.ViewGroup) Screen.dialog().findViewById(R.id.recyclerView), "張志明(一年一班 2號)"), R.id.layout);
        Screen.awaitCall(server, "setnyearlsn/select");
        AppTest.waitUntil(() -> Screen.call(server, "notification/select") != null);
        Screen.settle();
        View dialog = Screen.dialog();
        assertTrue(Screen.allTexts(dialog), Screen.shows(dialog, "張爸爸"));

        Screen.tapId(Screen.row((android.view.ViewGroup) dialog.findViewById(R.id.parRecyclerView), "張爸爸"), R.id.sendBtn);
        // Sending stores one notification for that parent and student with lesson orders "1,2".
        // The dialog then queries notification/select a second time and lists the one stored
        // record.
        AppTest.waitUntil(() -> server.rows("notification").size() == 1 && Screen.count(server, "notification/select") == 2);
        JSONObject notice = server.rows("notification").get(0);
        assertEquals("E100000005", notice.optString("paridno"));
        assertEquals(1002, notice.optInt("stdid"));
        assertEquals("1,2", notice.optString("leave_absorders"));
        AppTest.waitUntil(() -> ((RecyclerView) dialog.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 1);
    }

    /** The teacher confirms the roll call a student cadre took for a lesson. */
    @Test
    public void confirmCadreLessonRollcall() throws Exception {
        AbsentMainActivity main = open("t0001");
        Screen.awaitText(() -> Screen.root(main), "(林小華");
        assertTrue(Screen.shows(Screen.root(main), "曠課 1人"));
        // confirmBtn on the lesson row confirms the cadre's roll call with the class, the lesson
        // order and the day.
        Screen.tapId(Screen.row(rollcallList(main), "第二節"), R.id.confirmBtn);
        SchoolServer.Request sent = Screen.awaitCall(server, "stabsentlsn/update");
        assertEquals("101", sent.para.getString("classid"));
        assertEquals(2, sent.para.getInt("absorder"));
        assertEquals("20241007", sent.para.getString("date"));
        // A second setnabsdate/select, after the one open waited for, shows the page reloaded
        // after the confirm.
        AppTest.waitUntil(() -> Screen.count(server, "setnabsdate/select") == 2);
    }

    /** The class's semester totals lead to one student's dated absences. */
    @Test
    public void semesterTotalsLeadToStudentDetail() {
        AbsentMainActivity main = open("t0001");
        openLeavePage(main);
        Screen.tapTag(Screen.own(main, R.id.switchTabLayout), "出缺統計");
        // The statistics tab asks smscalc/select for class 101 and lists two rows.
        AppTest.waitUntil(() -> Screen.call(server, "smscalc/select") != null && leaveList(main).getAdapter().getItemCount() == 2);
        assertEquals("101", Screen.call(server, "smscalc/select").para.optString("classid"));

        // Tapping the 病假 total opens AbsentStdDetailActivity, which lists the dated lessons of
        // that kind only.
        Screen.tap(leaveList(main), "病假");
        Intent detailIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(AbsentStdDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        AbsentStdDetailActivity detail = Robolectric.buildActivity(AbsentStdDetailActivity.class, detailIntent).setup().get();
        AppTest.waitUntil(() -> Screen.shows(Screen.root(detail), "第一節、第二節"));
        View root = Screen.root(detail);
        assertTrue(Screen.shows(root, "林小華"));
        assertFalse("only the chosen kind of absence is listed", Screen.shows(root, "第三節"));
    }

    /** A teacher without a class of their own gets the code's notice instead of the leave query. */
    @Test
    public void leaveQueryNeedsOwnClass() {
        AbsentMainActivity main = open("t0003");
        openLeavePage(main);
        Screen.tapTag(Screen.own(main, R.id.switchTabLayout), "假單查詢");
        // A teacher without a class gets this notice, and the query's "normal" load is never sent.
        assertEquals("本功能開放對象：「學生出缺席」之管理權、編輯權班級導師，謝謝。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse("normal".equals(methodOf("stdleave/select")));
    }

    /** A teacher without a class may not roll call: the roll-call page does not offer 新增 (addBtn2). */
    @Test
    public void addButtonStaysGoneWithoutRollcallRight() {
        AbsentMainActivity main = open("t0003");
        Screen.settle();
        assertEquals(View.GONE, Screen.own(main, R.id.addBtn2).getVisibility());
    }

    /** The leave page at a phone's size (720x1280 px): its three tabs stand side by side within the screen's width. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void leaveTabsStandSideBySide() {
        AbsentMainActivity main = open("t0001");
        openLeavePage(main);
        View window = main.getWindow().getDecorView();
        // requestLayout followed by a one-second idle lets the window lay out at the configured
        // size before sizes are read.
        window.requestLayout();
        ScreenViews.pause();
        assertEquals(720, window.getWidth());
        assertEquals(1280, window.getHeight());
        RecyclerView tabs = ScreenViews.find(Screen.own(main, R.id.switchTabLayout), RecyclerView.class);
        // left starts at -1 so that a first tab at x 0 passes. Each later tab must start further
        // right, and right ends as the last tab's right edge.
        int left = -1;
        int right = 0;
        for (int i = 0; i < 3; i++) {
            RecyclerView.ViewHolder tab = tabs.findViewHolderForAdapterPosition(i);
            assertNotNull("tab " + i + " is not laid out", tab);
            int[] at = new int[2];
            tab.itemView.getLocationInWindow(at);
            assertTrue("tab " + i + " at " + at[0] + ", " + tab.itemView.getWidth() + " px wide",
                    tab.itemView.isShown() && tab.itemView.getWidth() > 0 && at[0] > left);
            left = at[0];
            right = at[0] + tab.itemView.getWidth();
        }
        assertTrue("the last tab ends at " + right, right <= window.getWidth());
    }

    /**
     * Returns null when no call with that suffix is recorded, so comparisons with "normal" simply
     * come out false.
     */
    private String methodOf(String suffix) {
        SchoolServer.Request r = Screen.call(server, suffix);
        return r == null ? null : r.para.optString("method");
    }
}
