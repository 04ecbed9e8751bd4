/*
 * Robolectric tests drive MorningAbsentSchoolActivity against a local school server loaded with
 * the morning_absent data set, opening it as a staff account would from the home screen. Each test
 * taps rows or buttons in the screen's recycler list and answers dialogs through confirm. It then
 * checks the rows the server stored, the calls it received, or the intent the screen started. The
 * open helper returns only after the first stdattend/select call has reached the server, so the
 * tests' text waits start from a screen whose load is under way.
 */
package tw.com.gartavan.app.scss12.schapp.models.morning_absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.absent.Screen;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdInfoActivity;

/** 上課YO for the staff who gather the roll calls: MorningAbsentSchoolActivity. */
@RunWith(RobolectricTestRunner.class)
public class MorningAbsentSchoolActivityTest extends StandInTest {
    /**
     * Builds the server for every test from the morning_absent data set.
     */
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("morning_absent");
    }

    private MorningAbsentSchoolActivity open() {
        // The assertion proves that the home entry for account t0002 routes to this screen and not
        // to a sibling screen of the module.
        Intent intent = Screen.openFromHome(server, "t0002", "app-morning_absent");
        assertEquals(MorningAbsentSchoolActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the whole create, start and resume sequence, which is what sends the first
        // list query.
        MorningAbsentSchoolActivity school = Robolectric.buildActivity(MorningAbsentSchoolActivity.class, intent).setup().get();
        // Waiting on the call here means a test that fails later failed on content, not because
        // the query was never made.
        Screen.awaitCall(server, "stdattend/select");
        return school;
    }

    /**
     * getLatestAlertDialog returns the most recently shown dialog, so confirm must be called right
     * after the dialog it is meant to answer appears.
     */
    private void confirm() {
        Screen.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The day's classes with their roll calls; a late class's teacher is reminded. */
    @Test
    public void rollcallTeacherRemindsClass() throws Exception {
        MorningAbsentSchoolActivity school = open();
        ViewGroup rows = Screen.own(school, R.id.listRecycle);
        Screen.awaitText(() -> rows, "李志強");
        Screen.awaitText(() -> Screen.root(school), "1班");
        // The fixture holds two classes for the day; the cast is needed because Screen.own returns
        // a plain ViewGroup.
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) rows).getAdapter().getItemCount());

        Screen.tapId(Screen.row(rows, "一年一班"), R.id.sendBtn);
        assertEquals("是否發送推播給老師", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        // The wait stops at exactly one notification row, so a duplicate insert would stall the
        // wait instead of passing; the checks then read the class number, the teacher's idno and
        // the method sent with notification/insert.
        AppTest.waitUntil(() -> server.rows("notification").size() == 1);
        JSONObject remind = server.rows("notification").get(0);
        assertEquals("101", remind.getString("clsno"));
        assertEquals("A100000001", remind.getString("teaidno"));
        assertEquals("rollcall_remind", Screen.call(server, "notification/insert").para.getString("method"));

        // Tapping the row's layout, not its sendBtn, opens the class screen with the class number
        // as the classid extra.
        Screen.tapId(Screen.row(rows, "一年二班"), R.id.layout);
        Intent cls = shadowOf(school).getNextStartedActivity();
        assertEquals(MorningAbsentClassActivity.class.getName(), cls.getComponent().getClassName());
        assertEquals("102", cls.getStringExtra("classid"));
    }

    /** A parent of an absent student is notified, and the notice is listed. */
    @Test
    public void parentOfAbsentStudentIsNotified() throws Exception {
        MorningAbsentSchoolActivity school = open();
        // The absent-students tab reuses the same listRecycle view, which is why rows is looked up
        // again after the tab switch.
        Screen.tapTag(Screen.own(school, R.id.modeltabLayout), "缺曠學生");
        ViewGroup rows = Screen.own(school, R.id.listRecycle);
        Screen.awaitText(() -> rows, "張志明(一年一班 2號)");
        Screen.tapId(Screen.row(rows, "張志明(一年一班 2號)"), R.id.sendBtn);
        // Before the parent dialog opens, the screen queries setnyearlsn and notification/select;
        // waiting for both and then for parRecyclerView avoids reading a half-built dialog.
        Screen.awaitCall(server, "setnyearlsn/select");
        AppTest.waitUntil(() -> Screen.call(server, "notification/select") != null);
        AppTest.waitUntil(() -> Screen.dialog() != null && Screen.dialog().findViewById(R.id.parRecyclerView) != null);
        View dialog = Screen.dialog();
        Screen.tapId(Screen.row((ViewGroup) dialog.findViewById(R.id.parRecyclerView), "張爸爸"), R.id.sendBtn);
        assertEquals("是否發送推播給家長", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        // A count of two notification/select calls shows that the notice list was read again after
        // sending, which is how the new notice gets listed.
        AppTest.waitUntil(() -> server.rows("notification").size() == 1 && Screen.count(server, "notification/select") == 2);
        JSONObject notice = server.rows("notification").get(0);
        assertEquals("E100000005", notice.getString("paridno"));
        assertEquals("1,2", notice.getString("leave_absorders"));
    }

    /** From an absent student the staff open the student's information. */
    @Test
    public void absentStudentInfoOpens() {
        MorningAbsentSchoolActivity school = open();
        Screen.tapTag(Screen.own(school, R.id.modeltabLayout), "缺曠學生");
        ViewGroup rows = Screen.own(school, R.id.listRecycle);
        Screen.awaitText(() -> rows, "張志明(一年一班 2號)");
        // callBtn on an absent-student row starts StdInfoActivity directly, with the student's
        // idno and a from_morning_absent flag that the assertions expect to be true.
        Screen.tapId(Screen.row(rows, "張志明(一年一班 2號)"), R.id.callBtn);
        Intent info = shadowOf(school).getNextStartedActivity();
        assertEquals(StdInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("C100000003", info.getStringExtra("idno"));
        assertTrue(info.getBooleanExtra("from_morning_absent", false));
    }

    /** Staff who neither manage attendance nor lead a class get the code's notice. */
    @Test
    public void othersAreTurnedAway() {
        // Account t0003 has none of the required rights, so no stdattend/select wait is made; the
        // notice dialog appears instead, and accepting it finishes the screen.
        Intent intent = Screen.openFromHome(server, "t0003", "app-morning_absent");
        MorningAbsentSchoolActivity school = Robolectric.buildActivity(MorningAbsentSchoolActivity.class, intent).setup().get();
        String notice = "本功能開放對象：學生出缺席之管理權、班級導師、彙整人員，謝謝";
        AppTest.waitUntil(() -> Screen.alert(notice) != null);
        Screen.click(Screen.alert(notice).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(school.isFinishing());
    }
}
