package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.classmgt.Classmgt_reservation;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookLessonListActivity;

/** 教學課表: my timetable, a lesson's hub and the tools it opens. */
@RunWith(RobolectricTestRunner.class)
public class LsnmgtListNewActivityTest {
    /**
     * Assigned by each test before anything else runs; stopServer after the test depends on that
     * assignment.
     */
    private SchoolServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Starts the server, opens lesson "國語" for teacher t0001 and checks that the first
     * lsnadm/select request asked with role "sch"; findFirst().get() throws if no such request was
     * sent.
     */
    private LsnmgtDetailActivity lesson() throws Exception {
        server = AppTest.server("lsnmgt");
        LsnmgtDetailActivity detail = LessonHub.open(server, "t0001", "國語");
        JSONObject asked = server.requests().stream().filter(r -> r.path.endsWith("web-stdchk/lsnadm/select")).findFirst().get().para;
        assertEquals("sch", asked.getString("role"));
        return detail;
    }

    private static Intent openTool(LsnmgtDetailActivity detail, String title) {
        return LessonHub.tool(detail, title);
    }

    /** The teacher's timetable, the lesson's hub and its student list. */
    @Test
    public void timetableOpensLessonAndStudents() throws Exception {
        LsnmgtDetailActivity detail = lesson();
        assertEquals("國語(08:10-08:55)", ((TextView) detail.findViewById(R.id.clsText)).getText().toString());
        Intent students = openTool(detail, "學生名單");
        LsnStudentListActivity list = Robolectric.buildActivity(LsnStudentListActivity.class, students).setup().get();
        // Setting up the student list starts its loads; the wait covers stdposition/select, after
        // which the executive/select request for class 101 must already have been recorded.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("stdposition/select")));
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("executive/select")
                && "101".equals(r.para.optString("classid"))));
    }

    /** A lesson of the week that names no teacher list leaves the lessons after it in the timetable. */
    @Test
    public void lessonWithoutTeachersKeepsLaterLessons() throws Exception {
        // This test starts its own server because it opens a different teacher and lesson than
        // lesson() does.
        server = AppTest.server("lsnmgt");
        LsnmgtDetailActivity detail = LessonHub.open(server, "t0002", "自然");
        assertEquals("自然(15:10-15:55)", ((TextView) detail.findViewById(R.id.clsText)).getText().toString());
    }

    /** The hub's students' lessons, week plan, room booking and contact book. */
    @Test
    public void lessonHubOpensItsTools() throws Exception {
        LsnmgtDetailActivity detail = lesson();
        Intent lessons = openTool(detail, "學生課表");
        assertEquals(LsnStudentLessonListActivity.class.getName(), lessons.getComponent().getClassName());
        Robolectric.buildActivity(LsnStudentLessonListActivity.class, lessons).setup();

        Intent plan = openTool(detail, "本週教學計畫");
        // getIntExtra returns 0 when the extra is missing, so a week-plan intent without weekno
        // fails here rather than passing.
        assertEquals(5, plan.getIntExtra("weekno", 0));
        Robolectric.buildActivity(LsnmgtPlanDetailActivity.class, plan).setup();
        // Only the request is checked: building the plan screen is expected to send
        // nieplt_app/select.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("nieplt_app/select")));

        assertEquals(Classmgt_reservation.class.getName(), openTool(detail, "教室預約").getComponent().getClassName());
        Intent book = openTool(detail, "電子聯絡簿");
        assertEquals(HMBookLessonListActivity.class.getName(), book.getComponent().getClassName());
        Robolectric.buildActivity(HMBookLessonListActivity.class, book).setup();
    }
}
