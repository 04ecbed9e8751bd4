/*
 * Covers the card-swipe attendance screens against a school server loaded from a data folder.
 * startServer adds three rfidattendgroup rows for DAY: school-wide (stats_type 2), grade 1
 * (stats_type 1) and class 101 (stats_type 0), so the list can drill down from the day to the
 * grade and the class, and classDetailIntent hands the class row to the class screen as JSON.
 * Tests tap rows and buttons, then check the requests the screens send, such as
 * rfidattendgroup/select, rfidattend/select and rfidattend/update with methods complement,
 * complement2 and setmissing2, and the intents that open the filter, student and leave screens.
 * Each test starts its own server and stopServer ends it.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.util.DateTools;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.absent.Screen;
import tw.com.gartavan.app.scss12.schapp.models.absent.StdLeaveApplyActivity;

/** APP刷卡出缺席: the card-swipe attendance of the school, a class and a student. */
@RunWith(RobolectricTestRunner.class)
public class APPAbsentListActivityTest {
    /** A school day a week ago: the list of days starts there. */
    private static final String DAY = DateTools.addDays(DateTools.currentTimestamp(8), -7);
    /**
     * Set by startServer or by a test directly; every test assigns it before any screen is built.
     */
    private SchoolServer server;

    @After
    public void stopServer() {
        // Stops each test's server, so the next test starts from fresh data.
        server.stop();
    }

    /** The swipe counts of DAY by school, grade and class (the students' swipes are in the data folder). */
    private void startServer(String data) throws Exception {
        // The data folder decides who the signed-in users are and which students and swipes exist.
        server = AppTest.server(data);
        // The school-wide counts of DAY: two students, with read, no-data, missing and leaving
        // counts of one each.
        Screen.insertRow(server, "web-absent", "rfidattendgroup", new JSONObject().put("stats_type", "2").put("date", DAY)
                .put("std_num", 2).put("sign1_read", 1).put("sign1_nodata", 1).put("sign1_missing", 1).put("sign2_read", 1));
        // The grade row carries year 1 and year_name "一", which the list shows as "一年級".
        Screen.insertRow(server, "web-absent", "rfidattendgroup", new JSONObject().put("stats_type", "1").put("date", DAY)
                .put("year", "1").put("year_name", "一").put("std_num", 2).put("sign1_read", 1).put("sign1_missing", 1));
        // The class row carries classid 101, its name and teacher, shown together as "一年一班 導師王大明".
        Screen.insertRow(server, "web-absent", "rfidattendgroup", new JSONObject().put("stats_type", "0").put("date", DAY)
                .put("year", "1").put("classid", "101").put("classname", "一年一班").put("teaname", "王大明")
                .put("std_num", 2).put("sign1_read", 1).put("sign1_missing", 1));
    }

    private Intent classDetailIntent() throws Exception {
        // Index 2 is the third row, the class row that startServer inserts last.
        JSONObject cls = server.rows("rfidattendgroup").get(2);
        // The class screen reads its class from a "data" extra holding the row as JSON text.
        return new Intent().putExtra("data", cls.toString());
    }

    /** An administrator goes from the days to the grades to a class of a day. */
    @Test
    public void schoolStatsLeadToClass() throws Exception {
        startServer("app_absent");
        // Signs in t0002 and opens the app-absent program from home, returning the intent that
        // home starts.
        Intent intent = Screen.openFromHome(server, "t0002", "app-absent");
        assertEquals(APPAbsentListActivity.class.getName(), intent.getComponent().getClassName());
        APPAbsentListActivity list = Robolectric.buildActivity(APPAbsentListActivity.class, intent).setup().get();
        ViewGroup rows = Screen.own(list, R.id.listRecycle);
        Screen.awaitText(() -> rows, "無刷卡資料 1");
        // The list asks for the counts of DAY, a week back, as its first day.
        assertEquals(DAY, Screen.call(server, "rfidattendgroup/select").para.getString("date"));

        // Tapping the school row swaps the list's rows for the grades.
        Screen.tapId(Screen.row(rows, "已刷卡 1"), R.id.layout);
        Screen.awaitText(() -> rows, "一年級");
        Screen.tapId(Screen.row(rows, "一年級"), R.id.layout);
        Screen.awaitText(() -> rows, "一年一班 導師王大明");
        // The grade tap asks for the classes with year 1.
        assertEquals("1", Screen.call(server, "rfidattendgroup/select").para.getString("year"));
        Screen.tapId(Screen.row(rows, "一年一班 導師王大明"), R.id.layout);

        // Tapping the class row starts the class screen with that row's JSON as its data extra.
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(APPAbsentClsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("101", new JSONObject(detail.getStringExtra("data")).getString("classid"));
    }

    /** In a class, a student without a swipe gets the school's arrival time; leave opens the form. */
    @Test
    public void classDetailAddsMissedSwipe() throws Exception {
        startServer("app_absent");
        Screen.home(server, "t0002");
        APPAbsentClsDetailActivity detail = Robolectric.buildActivity(APPAbsentClsDetailActivity.class, classDetailIntent()).setup().get();
        ViewGroup rows = Screen.own(detail, R.id.listRecycle);
        Screen.awaitText(() -> rows, "無刷卡資料");
        // The class header shows the total of two students.
        assertTrue(Screen.shows(Screen.root(detail), "全部 2"));

        // Tapping 張志明's arrival button adds his missed swipe through the server at once.
        Screen.tapId(Screen.row(rows, "張志明"), R.id.inschBtn);
        SchoolServer.Request sent = Screen.awaitCall(server, "rfidattend/update");
        assertEquals("complement", sent.para.getString("method"));
        // 0730 is the arrival time the screen takes from the school's data; ids holds the
        // student's attendance row id, 502.
        assertEquals("0730", sent.para.getString("sign1_complement_time"));
        assertEquals(502, sent.para.getJSONArray("ids").getInt(0));
        assertEquals(DAY, sent.para.getString("date"));

        // The leave button opens the leave form for the same student and day.
        Screen.tapId(Screen.row(rows, "張志明"), R.id.leaveBtn);
        Intent leave = shadowOf(detail).getNextStartedActivity();
        assertEquals(StdLeaveApplyActivity.class.getName(), leave.getComponent().getClassName());
        // stdid is read as an int extra; 0 would mean the extra is absent.
        assertEquals(1002, leave.getIntExtra("stdid", 0));
        assertEquals(DAY, leave.getStringExtra("date"));
    }

    /** The students of one count (無刷卡資料) are listed and one is marked as present. */
    @Test
    public void missingStudentsAreListedAndMarked() throws Exception {
        startServer("app_absent");
        Screen.home(server, "t0002");
        APPAbsentClsDetailActivity detail = Robolectric.buildActivity(APPAbsentClsDetailActivity.class, classDetailIntent()).setup().get();
        Screen.awaitText(() -> Screen.root(detail), "無刷卡資料 1");
        // Tapping the missing count opens the filter screen with type "missing".
        Screen.click(Screen.own(detail, R.id.absText));
        Intent filterIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(APPAbsentStudentFilterActivity.class.getName(), filterIntent.getComponent().getClassName());
        assertEquals("missing", filterIntent.getStringExtra("type"));

        APPAbsentStudentFilterActivity filter = Robolectric.buildActivity(APPAbsentStudentFilterActivity.class, filterIntent).setup().get();
        ViewGroup rows = Screen.own(filter, R.id.listRecycle);
        Screen.awaitText(() -> rows, "張志明");
        // Only the one student with no swipe is listed, matching the request's missing flag of 1.
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) rows).getAdapter().getItemCount());
        assertEquals("1", Screen.call(server, "rfidattend/select").para.getString("missing"));
        Screen.settle();
        Screen.tapId(Screen.row(rows, "張志明"), R.id.inschBtn);
        SchoolServer.Request sent = Screen.awaitCall(server, "rfidattend/update");
        assertEquals("complement", sent.para.getString("method"));
        // Marking present from the filtered list sends the same complement request as the class
        // screen.
        assertEquals("0730", sent.para.getString("sign1_complement_time"));
    }

    /** The leaving list (離校已刷卡) of the class, with a student whose leaving swipe was added by hand. */
    private ViewGroup leavingList() throws Exception {
        startServer("app_absent");
        // Adds 王小美 with a leaving swipe (reader2 1) made by hand (sign2_complement 1); sign2_time
        // is DAY followed by 153000.
        Screen.insertRow(server, "web-absent", "rfidattend", new JSONObject().put("classid", "101").put("id", 503).put("stdid", 1003)
                .put("no", "3").put("name", "王小美").put("reader2", "1").put("missing", "0")
                .put("sign2_time", DAY + "153000").put("sign2_complement", "1"));
        Screen.home(server, "t0002");
        APPAbsentClsDetailActivity detail = Robolectric.buildActivity(APPAbsentClsDetailActivity.class, classDetailIntent()).setup().get();
        Screen.awaitText(() -> Screen.root(detail), "已刷卡0");
        // Tapping the leaving count opens the filter screen for students with a leaving swipe.
        Screen.click(Screen.own(detail, R.id.leaveSignText));
        APPAbsentStudentFilterActivity filter = Robolectric.buildActivity(APPAbsentStudentFilterActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        ViewGroup rows = Screen.own(filter, R.id.listRecycle);
        Screen.awaitText(() -> rows, "王小美");
        // The filter screen asks for rows with reader2 1.
        assertEquals("1", Screen.call(server, "rfidattend/select").para.getString("reader2"));
        Screen.settle();
        return rows;
    }

    /** On the leaving list a student's leaving time is set again with the time picked. */
    @Test
    public void leavingTimeIsResigned() throws Exception {
        ViewGroup rows = leavingList();
        Screen.tapId(Screen.row(rows, "王小美"), R.id.resignBtn);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The time picker is confirmed unchanged, so it sends the time it started with.
        ScreenViews.touchAt(picker, picker.getButton(DialogInterface.BUTTON_POSITIVE));
        SchoolServer.Request sent = Screen.awaitCall(server, "rfidattend/update");
        assertEquals("complement2", sent.para.getString("method"));
        // 1530 is the hour and minute of the inserted sign2_time, DAY followed by 153000.
        assertEquals("1530", sent.para.getString("sign2_complement_time"));
        assertEquals(503, sent.para.getJSONArray("ids").getInt(0));
    }

    /** On the leaving list a student is marked as having no leaving swipe. */
    @Test
    public void leavingSwipeIsMarkedMissing() throws Exception {
        ViewGroup rows = leavingList();
        Screen.tapId(Screen.row(rows, "王小美"), R.id.absBtn);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The marking takes effect only after the confirmation dialog's positive button.
        ScreenViews.touchAt(confirm, confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        SchoolServer.Request sent = Screen.awaitCall(server, "rfidattend/update");
        // setmissing2 marks the leaving swipe as missing for the row with id 503.
        assertEquals("setmissing2", sent.para.getString("method"));
        assertEquals(503, sent.para.getJSONArray("ids").getInt(0));
    }

    /** A student's swipes of the month, from the class list. */
    @Test
    public void studentMonthOfSwipes() throws Exception {
        startServer("app_absent");
        Screen.home(server, "t0002");
        APPAbsentClsDetailActivity detail = Robolectric.buildActivity(APPAbsentClsDetailActivity.class, classDetailIntent()).setup().get();
        ViewGroup rows = Screen.own(detail, R.id.listRecycle);
        Screen.awaitText(() -> rows, "林小華");
        // Tapping a student's row opens that student's month of swipes.
        Screen.tapId(Screen.row(rows, "林小華"), R.id.layout);
        Intent stdIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(APPAbsentStudentActivity.class.getName(), stdIntent.getComponent().getClassName());
        // The month extra is the first six characters of DAY.
        assertEquals(DAY.substring(0, 6), stdIntent.getStringExtra("month"));

        APPAbsentStudentActivity student = Robolectric.buildActivity(APPAbsentStudentActivity.class, stdIntent).setup().get();
        Screen.awaitText(() -> Screen.root(student), "遲到 1");
        SchoolServer.Request sent = Screen.call(server, "rfidattend/select");
        // The student screen asks with method stdlist for student 1001, 林小華.
        assertEquals("stdlist", sent.para.getString("method"));
        assertEquals(1001, sent.para.getInt("stdid"));
        // Two swipe rows are listed for the month; one of them gives the "遲到 1" count.
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) Screen.own(student, R.id.listRecycle)).getAdapter().getItemCount());
    }

    /** Without the administrator's right the program opens the teacher's own class, or refuses. */
    @Test
    public void teachersSeeOnlyTheirOwnClass() throws Exception {
        // The teacher data folder signs in t0001 without the administrator's right but with class
        // 101.
        server = AppTest.server("app_absent/teacher");
        Intent intent = Screen.openFromHome(server, "t0001", "app-absent");
        APPAbsentListActivity list = Robolectric.buildActivity(APPAbsentListActivity.class, intent).setup().get();
        // Built with that user, the list forwards straight to the class screen and closes itself.
        Intent own = shadowOf(list).getNextStartedActivity();
        assertEquals(APPAbsentClsDetailActivity.class.getName(), own.getComponent().getClassName());
        assertTrue(list.isFinishing());
        APPAbsentClsDetailActivity detail = Robolectric.buildActivity(APPAbsentClsDetailActivity.class, own).setup().get();
        AppTest.waitUntil(() -> Screen.call(server, "rfidattendgroup/select") != null);
        // The class screen asks for its counts with the teacher's classid, 101.
        assertEquals("101", Screen.call(server, "rfidattendgroup/select").para.getString("classid"));
        Screen.awaitText(() -> Screen.root(detail), "全部 2");
    }
}
