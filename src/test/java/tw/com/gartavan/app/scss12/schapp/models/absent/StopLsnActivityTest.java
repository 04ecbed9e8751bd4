/*
 * Drives the pause-in-person-class survey through real activities under Robolectric, each test
 * building its own server from a data set and stopping it afterwards. The teacher test goes from
 * the absent module's home card into StopLsnActivity, fills the one listed row and checks the row
 * the server stored. The administrator test goes from the survey's 統計 tab to the month statistics
 * and then into one day's class view, checking the request parameters at each step.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;

/** The pause-in-person-class survey (暫停實體課問卷調查) of 學生出缺席 and its statistics. */
@RunWith(RobolectricTestRunner.class)
public class StopLsnActivityTest {
    /**
     * Each test assigns this first, because the two tests load different data sets; stopServer
     * calls stop on it after every test, so it must be set before anything can fail.
     */
    private SchoolServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /** A class teacher reports that some students stayed home on a day. */
    @Test
    public void classTeacherFillsSurvey() throws Exception {
        server = AppTest.server("absent");
        Intent intent = Screen.openFromHome(server, "t0001", "web-absent");
        AbsentMainActivity main = Robolectric.buildActivity(AbsentMainActivity.class, intent).setup().get();
        // Waiting for the card's not-yet-filled label lets the home screen finish loading and also
        // checks that this teacher's survey starts unfilled.
        Screen.awaitText(() -> Screen.root(main), "暫停實體課問卷調查(尚未填寫)");
        Screen.click(Screen.own(main, R.id.stop_lsn_card));
        Intent survey = shadowOf(main).getNextStartedActivity();
        assertEquals(StopLsnActivity.class.getName(), survey.getComponent().getClassName());

        StopLsnActivity activity = Robolectric.buildActivity(StopLsnActivity.class, survey).setup().get();
        // The list loads after setup, so the test waits until exactly one row is bound before
        // looking that row up by its 提交 text.
        AppTest.waitUntil(() -> ((androidx.recyclerview.widget.RecyclerView) Screen.own(activity, R.id.listRecycle)).getAdapter().getItemCount() == 1);
        View row = Screen.row((ViewGroup) Screen.own(activity, R.id.listRecycle), "提交");
        Screen.tapId(row, R.id.radioButton2);
        // The row is found again by its text rather than reused after the radio tap, so the typed
        // count goes into whichever view shows that row now.
        row = Screen.row((ViewGroup) Screen.own(activity, R.id.listRecycle), "提交");
        ((EditText) row.findViewById(R.id.edit2)).setText("3");
        Screen.tapId(row, R.id.btnCard);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("確定提交"));
        // Only the positive button of the 確定提交 question sends the survey; the message is checked
        // first so the wrong dialog is not confirmed.
        Screen.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));

        // Waiting for two rows and reading index 1 assumes the submission is appended after a row
        // the data set already holds.
        AppTest.waitUntil(() -> server.rows("stop_lsn").size() == 2);
        JSONObject stored = server.rows("stop_lsn").get(1);
        assertEquals("20241007", stored.optString("stop_date"));
        // cls_stop 2 follows from tapping the second radio button, and absent_count 3 from the
        // number typed into edit2.
        assertEquals("2", stored.optString("cls_stop"));
        assertEquals("101", stored.optString("clsno"));
        assertEquals(3, stored.optInt("absent_count"));
    }

    /** The school's administrator reads the survey by month and by class. */
    @Test
    public void administratorReadsSurveyStatistics() throws Exception {
        server = AppTest.server("absent/admin");
        Intent intent = Screen.openFromHome(server, "t0002", "web-absent");
        AbsentMainActivity main = Robolectric.buildActivity(AbsentMainActivity.class, intent).setup().get();
        // The survey screen is opened only after the home screen's stop_lsn/select call, so the
        // later wait for a second call counts the survey screen's own request.
        Screen.awaitCall(server, "stop_lsn/select");
        Screen.click(Screen.own(main, R.id.stop_lsn_card));
        StopLsnActivity survey = Robolectric.buildActivity(StopLsnActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppTest.waitUntil(() -> Screen.count(server, "stop_lsn/select") == 2);
        Screen.settle();
        Screen.tap(Screen.own(survey, R.id.modeltopLayout), "統計");
        Intent statIntent = shadowOf(survey).getNextStartedActivity();
        assertEquals(StopLsnStatisticActivity.class.getName(), statIntent.getComponent().getClassName());

        StopLsnStatisticActivity stat = Robolectric.buildActivity(StopLsnStatisticActivity.class, statIntent).setup().get();
        ViewGroup days = Screen.own(stat, R.id.listRecycle);
        // The day list must show both an unfilled class and a class with three students, and the
        // month view is confirmed by the request's statisticMonth method.
        Screen.awaitText(() -> days, "未填 1班");
        assertTrue(Screen.shows(days, "1班 3位"));
        assertEquals("statisticMonth", Screen.call(server, "stop_lsn/select").para.getString("method"));
        // Tapping the unfilled day's row passes that day on as the date extra, which the class
        // screen then sends back as its date parameter.
        Screen.tapId(Screen.row(days, "未填 1班"), R.id.layout);
        Intent clsIntent = shadowOf(stat).getNextStartedActivity();
        assertEquals("20241007", clsIntent.getStringExtra("date"));

        StopLsnStatisticClsActivity cls = Robolectric.buildActivity(StopLsnStatisticClsActivity.class, clsIntent).setup().get();
        Screen.awaitText(() -> Screen.root(cls), "部分學生暫停實體課");
        assertTrue(Screen.shows(Screen.root(cls), "一年二班"));
        assertEquals("20241007", Screen.call(server, "stop_lsn/select").para.getString("date"));
    }
}
