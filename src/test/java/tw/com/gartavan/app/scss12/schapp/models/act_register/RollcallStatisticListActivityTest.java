/*
 * Covers the staff side of activity roll call, each test building its own server from a named data
 * set and stopping it afterwards. Tests pick the activities' day in the list screen, open an
 * activity's detail, and from its tabs remind a teacher or parents or change a student's roll-call
 * state, checking the stored notification rows and the request parameters. Two more tests cover
 * the 指定代課 tab, which hands an activity to the substitute-teacher note screen, and a teacher
 * without the manager's right, whose list is limited by their own id and has no tabs.
 */
package tw.com.gartavan.app.scss12.schapp.models.act_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.absent.Screen;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.LsnmgtAgentNoteActivity;

/** 活動點名 for staff: the day's activity roll calls, their detail, corrections and reminders. */
@RunWith(RobolectricTestRunner.class)
public class RollcallStatisticListActivityTest {
    /**
     * Assigned by open, so each test must call open before anything can fail, as stopServer calls
     * stop on it.
     */
    private SchoolServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The data name chooses what the server holds, such as act_register/teacher for a user without
     * the manager's right; the user is always t0001.
     */
    private RollcallStatisticListActivity open(String data) throws Exception {
        server = AppTest.server(data);
        Intent intent = Screen.openFromHome(server, "t0001", "act_register");
        assertEquals(RollcallStatisticListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RollcallStatisticListActivity.class, intent).setup().get();
    }

    /** Picks the day of the activities (2024-10-09) in the screen's date picker. */
    private void pickDay(RollcallStatisticListActivity list) {
        Screen.click(Screen.own(list, R.id.birthdayText));
        DatePickerDialog picker = AppTest.dialog(DatePickerDialog.class);
        // DatePickerDialog counts months from zero, so 9 selects the tenth month, and the list
        // then sends the day in yyyyMMdd form as the date assertions expect.
        picker.updateDate(2024, 9, 9);
        Screen.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Opens the list, picks the day and follows the 籃球社 row, returning the detail activity already
     * set up.
     */
    private RollcallStatisticDetailActivity openDetail() throws Exception {
        RollcallStatisticListActivity list = open("act_register");
        pickDay(list);
        ViewGroup rows = Screen.own(list, R.id.listRecycle);
        Screen.awaitText(() -> rows, "籃球社");
        Screen.tapId(Screen.row(rows, "籃球社"), R.id.layout);
        Intent detailIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(RollcallStatisticDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        return Robolectric.buildActivity(RollcallStatisticDetailActivity.class, detailIntent).setup().get();
    }

    /**
     * Confirms whichever AlertDialog was shown last, which is the yes-or-no question raised by the
     * tap before it.
     */
    private void confirm() {
        Screen.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The day's activities with their roll-call counts. */
    @Test
    public void dayOfActivityRollcalls() throws Exception {
        RollcallStatisticListActivity list = open("act_register");
        pickDay(list);
        ViewGroup rows = Screen.own(list, R.id.listRecycle);
        // Waiting for the summary text lets the day's list load before single rows are read; the
        // row must show 20 expected, 2 not yet called and the 15:30-16:30 span.
        Screen.awaitText(() -> rows, "1班完成點名，");
        View row = Screen.row(rows, "籃球社");
        assertTrue(Screen.shows(row, "應到20人"));
        assertTrue(Screen.shows(row, "未點名2人"));
        assertTrue(Screen.shows(row, "15:30-16:30"));
        SchoolServer.Request sent = Screen.call(server, "act_statistic/select");
        assertEquals("getActList", sent.para.getString("method"));
        assertEquals("20241009", sent.para.getString("date"));
        // Besides method and date, the lack of an idno parameter shows the list was not limited to
        // one teacher.
        assertFalse("a manager sees every activity", sent.para.has("idno"));
    }

    /** A class's teacher and an absent student's parents are reminded. */
    @Test
    public void teacherAndParentAreReminded() throws Exception {
        RollcallStatisticDetailActivity detail = openDetail();
        ViewGroup rows = Screen.own(detail, R.id.listRecycle);
        Screen.awaitText(() -> rows, "李志強 15:35完成點名");
        Screen.tapId(Screen.row(rows, "籃球A班"), R.id.sendBtn);
        assertEquals("是否發送推播給老師", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        // The teacher's reminder becomes the first notification row, sent with method
        // act_rollcall_remind and keyed by teaidno A100000001.
        AppTest.waitUntil(() -> server.rows("notification").size() == 1);
        assertEquals("act_rollcall_remind", Screen.call(server, "notification/insert").para.getString("method"));
        assertEquals("A100000001", server.rows("notification").get(0).getJSONArray("teas").getJSONObject(0).getString("teaidno"));

        // The same rows view is read after switching tabs, so the absent students must appear in
        // that recycler.
        Screen.tapTag(Screen.own(detail, R.id.modeltabLayout), "缺席學生查詢");
        Screen.awaitText(() -> rows, "張志明(一年一班 2號)");
        Screen.tapId(Screen.row(rows, "張志明(一年一班 2號)"), R.id.sendBtn);
        assertEquals("是否發送推播給家長", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        // The parent reminder becomes the second notification row, carrying the student's stdid
        // and each parent's idno.
        AppTest.waitUntil(() -> server.rows("notification").size() == 2);
        JSONObject remind = server.rows("notification").get(1);
        assertEquals(1002, remind.getInt("stdid"));
        assertEquals("E100000005", remind.getJSONArray("pars").getJSONObject(0).getString("idno"));
    }

    /** A leave is changed back to present in the activity's roll call. */
    @Test
    public void rollcallIsCorrected() throws Exception {
        RollcallStatisticDetailActivity detail = openDetail();
        Screen.tapTag(Screen.own(detail, R.id.modeltabLayout), "請假學生查詢");
        ViewGroup rows = Screen.own(detail, R.id.listRecycle);
        Screen.awaitText(() -> rows, "林小華(一年一班 1號)");
        // Tapping the leave reason opens a dialog listing reasons; its first item leads to the
        // question about changing the state to 出席.
        Screen.click(Screen.row(rows, "林小華(一年一班 1號)").findViewById(R.id.libText));
        ListView libs = Screen.dialog().findViewById(R.id.listview);
        libs.performItemClick(libs.getChildAt(0), 0, 0);
        assertEquals("是否要將點名狀態更改為出席?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        AppTest.waitUntil(() -> "變更點名狀態成功".equals(ShadowToast.getTextOfLatestToast()));
        // The update names the activity by subno and lsndate, the student by stdid and the teacher
        // by teaid.
        SchoolServer.Request sent = Screen.call(server, "rollcall/update");
        assertEquals("B01", sent.para.getString("subno"));
        assertEquals("20241009", sent.para.getString("lsndate"));
        JSONObject student = sent.para.getJSONArray("students").getJSONObject(0);
        assertEquals("", student.getString("abslib"));
        assertEquals(1001, student.getInt("stdid"));
        assertEquals(101, sent.para.getInt("teaid"));
    }

    /** A manager's list of activities leads to naming a substitute teacher. */
    @Test
    public void activityLeadsToAgentNote() throws Exception {
        RollcallStatisticListActivity list = open("act_register");
        // This tab is used without picking a day; its row opens LsnmgtAgentNoteActivity flagged
        // from_act_register, with the activity as JSON in data whose clscode is B01.
        Screen.tapTag(Screen.own(list, R.id.modeltabLayout), "指定代課");
        ViewGroup rows = Screen.own(list, R.id.listRecycle);
        Screen.awaitText(() -> rows, "1 籃球A班");
        Screen.tapId(Screen.row(rows, "1 籃球A班"), R.id.layout);
        Intent note = shadowOf(list).getNextStartedActivity();
        assertEquals(LsnmgtAgentNoteActivity.class.getName(), note.getComponent().getClassName());
        assertTrue(note.getBooleanExtra("from_act_register", false));
        assertEquals("B01", new JSONObject(note.getStringExtra("data")).getString("clscode"));
    }

    /** Without the manager's right a teacher sees only the activities they lead, without the tabs. */
    @Test
    public void teacherSeesOwnActivitiesOnly() throws Exception {
        RollcallStatisticListActivity list = open("act_register/teacher");
        // The list request carries this teacher's idno, and no fragment is attached to the tab
        // container.
        Screen.awaitCall(server, "act_statistic/select");
        assertEquals("A100000001", Screen.call(server, "act_statistic/select").para.getString("idno"));
        assertNull(list.getSupportFragmentManager().findFragmentById(R.id.modeltabLayout));
    }
}
