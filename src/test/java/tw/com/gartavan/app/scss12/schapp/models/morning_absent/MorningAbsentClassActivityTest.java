/*
 * Drives the 上課YO screens through Robolectric against the server from
 * AppTest.server("morning_absent"), then checks both what the screens show and the requests the
 * server recorded. Each test starts with openOwnClass, which opens the school screen from home as
 * teacher t0001, follows its redirect to the class roll call and waits for the roster.
 * sickFirstLesson goes on from there into one student's page with 病假 placed on 第一節. Tests tap
 * through confirm dialogs, wait for the "點名完成" toast, and then read the recorded calls by path to
 * check what was sent.
 */
package tw.com.gartavan.app.scss12.schapp.models.morning_absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.CourseCache;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.absent.Screen;

/** 上課YO for a class teacher: the class roll call and one student's marks. */
@RunWith(RobolectricTestRunner.class)
public class MorningAbsentClassActivityTest extends StandInTest {
    /**
     * Chooses the "morning_absent" server setup that every test here talks to and whose recorded
     * requests the assertions read through server.
     */
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("morning_absent");
    }

    /** A class teacher who opens 上課YO is taken to the roll call of their own class. */
    private MorningAbsentClassActivity openOwnClass() {
        // openFromHome builds the launch intent for user "t0001" and the module key
        // "app-morning_absent".
        Intent intent = Screen.openFromHome(server, "t0001", "app-morning_absent");
        MorningAbsentSchoolActivity school = Robolectric.buildActivity(MorningAbsentSchoolActivity.class, intent).setup().get();
        // The forward to the class screen does not happen at once, so the test polls until a start
        // is queued instead of reading it straight away.
        AppTest.waitUntil(() -> shadowOf(school).peekNextStartedActivity() != null);
        // The redirect must target the class screen with class "101" and finish the school screen,
        // so a class teacher does not stay on the school-wide list.
        Intent own = shadowOf(school).getNextStartedActivity();
        assertEquals(MorningAbsentClassActivity.class.getName(), own.getComponent().getClassName());
        assertEquals("101", own.getStringExtra("classid"));
        assertTrue(school.isFinishing());
        MorningAbsentClassActivity cls = Robolectric.buildActivity(MorningAbsentClassActivity.class, own).setup().get();
        // Waiting for a known pupil in the roster means the class data has loaded before any test
        // taps a row.
        Screen.awaitText(() -> Screen.own(cls, R.id.recyclerView), "林小華");
        return cls;
    }

    /**
     * Presses the positive button of the most recent AlertDialog, so it must come right after the
     * tap that opened the dialog meant to be confirmed.
     */
    private void confirm() {
        Screen.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The teacher sees the marks of the class and completes the roll call. */
    @Test
    public void classTeacherCompletesRollcall() throws Exception {
        MorningAbsentClassActivity cls = openOwnClass();
        ViewGroup rows = Screen.own(cls, R.id.recyclerView);
        // Passing allTexts as the message makes a failure print the text of every row.
        assertTrue(Screen.allTexts(rows), Screen.shows(Screen.row(rows, "張志明"), "曠課"));
        // The roster query sent to selectoption/select must already be scoped to the teacher's
        // class.
        assertEquals("101", Screen.call(server, "selectoption/select").para.getString("classid"));

        // btnLayout in the top bar saves the whole class, and its confirmation text is checked
        // before the dialog is accepted.
        Screen.tapId(Screen.own(cls, R.id.modeltopLayout), R.id.btnLayout);
        assertEquals("是否儲存點名資料？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        AppTest.waitUntil(() -> "點名完成".equals(ShadowToast.getTextOfLatestToast()));
        // After the toast, the update must carry class "101" and year "1". record/insert is
        // awaited rather than read, so the test waits for it to be recorded.
        SchoolServer.Request sent = Screen.call(server, "stabsentlsn/update");
        assertEquals("101", sent.para.getString("classid"));
        assertEquals("1", sent.para.getString("year"));
        Screen.awaitCall(server, "record/insert");
    }

    /** The teacher marks a student absent for a lesson from the student's page. */
    @Test
    public void teacherMarksStudentAbsent() throws Exception {
        MorningAbsentClassActivity cls = openOwnClass();
        ViewGroup rows = Screen.own(cls, R.id.recyclerView);
        // Robolectric records the start instead of launching it, so the student page is built by
        // hand from the recorded intent.
        Screen.tapId(Screen.row(rows, "林小華"), R.id.libIcon);
        Intent stdIntent = shadowOf(cls).getNextStartedActivity();
        assertEquals(MorningAbsentStdActivity.class.getName(), stdIntent.getComponent().getClassName());

        MorningAbsentStdActivity std = Robolectric.buildActivity(MorningAbsentStdActivity.class, stdIntent).setup().get();
        Screen.awaitText(() -> Screen.own(std, R.id.listRecycle), "早自習");
        Screen.awaitText(() -> Screen.own(std, R.id.libflowLayout), "曠課");
        // Pending work is settled before the taps, so the mark chips and lesson rows are in place
        // when they are tapped.
        Screen.settle();
        // A mark is chosen first and a lesson row tapped second, which puts that mark on the
        // lesson; the row must then show it.
        Screen.tap(Screen.own(std, R.id.libflowLayout), "曠課");
        Screen.tapId(Screen.row(Screen.own(std, R.id.listRecycle), "早自習"), R.id.layout);
        assertTrue(Screen.shows(Screen.row(Screen.own(std, R.id.listRecycle), "早自習"), "曠課"));

        Screen.tapId(Screen.own(std, R.id.modeltopLayout), R.id.saveBtn3);
        confirm();
        AppTest.waitUntil(() -> "點名完成".equals(ShadowToast.getTextOfLatestToast()));
        // In jary, the first entry is the marked lesson: absorder 1, mark code "C", student 1001.
        // The second entry has an empty abslib, so an untouched lesson is sent without a mark
        // rather than left out.
        JSONArray marks = Screen.call(server, "stabsentlsn/update").para.getJSONArray("jary");
        JSONObject first = marks.getJSONObject(0);
        assertEquals(1, first.getInt("absorder"));
        assertEquals("C", first.getString("abslib"));
        assertEquals(1001, first.getInt("stdid"));
        assertEquals("", marks.getJSONObject(1).optString("abslib"));
        // A completed save also finishes the student page.
        assertTrue(std.isFinishing());
    }

    /** A student whose class is not in the cached class list still gets the lessons and the marks. */
    @Test
    public void studentOfUncachedClassLoadsLessons() throws Exception {
        MorningAbsentClassActivity cls = openOwnClass();
        // The course cache is cleared after the roster has loaded, so the student page has to get
        // its lessons and marks without the cached class list.
        CourseCache.getInstance(cls).clear();
        Screen.tapId(Screen.row(Screen.own(cls, R.id.recyclerView), "林小華"), R.id.libIcon);
        MorningAbsentStdActivity std = Robolectric.buildActivity(MorningAbsentStdActivity.class, shadowOf(cls).getNextStartedActivity()).setup().get();
        Screen.awaitText(() -> Screen.own(std, R.id.listRecycle), "早自習");
        Screen.awaitText(() -> Screen.own(std, R.id.libflowLayout), "曠課");
    }

    /** 林小華's marks, with 病假 put on 第一節. */
    private MorningAbsentStdActivity sickFirstLesson() throws Exception {
        MorningAbsentClassActivity cls = openOwnClass();
        Screen.tapId(Screen.row(Screen.own(cls, R.id.recyclerView), "林小華"), R.id.libIcon);
        MorningAbsentStdActivity std = Robolectric.buildActivity(MorningAbsentStdActivity.class, shadowOf(cls).getNextStartedActivity()).setup().get();
        // Waits for both the lesson list and the mark chips before any tap, for the same reason as
        // in teacherMarksStudentAbsent.
        Screen.awaitText(() -> Screen.own(std, R.id.listRecycle), "第一節");
        Screen.awaitText(() -> Screen.own(std, R.id.libflowLayout), "病假");
        Screen.settle();
        Screen.tap(Screen.own(std, R.id.libflowLayout), "病假");
        Screen.tapId(Screen.row(Screen.own(std, R.id.listRecycle), "第一節"), R.id.layout);
        return std;
    }

    /** A sick-leave mark becomes a leave application along with the roll call. */
    @Test
    public void sickMarkAppliesForLeave() throws Exception {
        MorningAbsentStdActivity std = sickFirstLesson();
        // The sick mark must show on the lesson row and also create a 病假 row in leaveRecyclerView,
        // where the memo is typed.
        Screen.awaitText(() -> Screen.row(Screen.own(std, R.id.listRecycle), "第一節"), "病假");
        ViewGroup leaves = Screen.own(std, R.id.leaveRecyclerView);
        Screen.awaitText(() -> leaves, "病假");
        ((android.widget.EditText) Screen.row(leaves, "病假").findViewById(R.id.memoEdit)).setText("發燒看醫生");

        Screen.tapId(Screen.own(std, R.id.modeltopLayout), R.id.saveBtn3);
        Screen.root(std);
        confirm();
        AppTest.waitUntil(() -> "點名完成".equals(ShadowToast.getTextOfLatestToast()));
        SchoolServer.Request leave = Screen.call(server, "stdleave/insert");
        // The leave request carries abslib "2", not a letter code like the roll call's "C". It
        // also carries the typed memo, and 22 as the first lsnid of its first date.
        assertEquals("2", leave.para.getString("abslib"));
        assertEquals("發燒看醫生", leave.para.getString("lsnmemo"));
        assertEquals(22, leave.para.getJSONArray("dates").getJSONObject(0).getJSONArray("lsnids").getInt(0));
        // Exactly two stdleave/insert calls must be recorded by the time the toast shows, and the
        // roll call update must still follow.
        assertEquals(2, Screen.count(server, "stdleave/insert"));
        Screen.awaitCall(server, "stabsentlsn/update");
    }

    /** A leave row offers the photo upload and keeps its typed memo when another lesson is added to it. */
    @Test
    public void leaveRowOffersUploadAndKeepsMemo() throws Exception {
        MorningAbsentStdActivity std = sickFirstLesson();
        ViewGroup leaves = Screen.own(std, R.id.leaveRecyclerView);
        Screen.awaitText(() -> leaves, "病假");
        // A leave row shows its photo upload button.
        assertEquals(View.VISIBLE, Screen.row(leaves, "病假").findViewById(R.id.uploadBtn).getVisibility());
        ((EditText) Screen.row(leaves, "病假").findViewById(R.id.memoEdit)).setText("發燒看醫生");
        // With 病假 still chosen, tapping 早自習 adds that lesson to the existing leave row. The memo
        // typed before must survive the row's refresh.
        Screen.tapId(Screen.row(Screen.own(std, R.id.listRecycle), "早自習"), R.id.layout);
        Screen.awaitText(() -> leaves, "早自習");
        assertEquals("發燒看醫生", ((EditText) Screen.row(leaves, "病假").findViewById(R.id.memoEdit)).getText().toString());
    }
}
