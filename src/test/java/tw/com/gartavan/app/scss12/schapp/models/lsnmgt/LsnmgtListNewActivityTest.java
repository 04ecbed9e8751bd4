package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.classmgt.Classmgt_reservation;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookLessonListActivity;

/** 教學課表: my timetable, a lesson's hub and the tools it opens. */
@RunWith(RobolectricTestRunner.class)
public class LsnmgtListNewActivityTest {
    private SchoolServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private LsnmgtDetailActivity lesson() throws Exception {
        server = AppTest.server("lsnmgt");
        HomePageNewActivity home = SignedInHome.open(server, "t0001", "web-lsnmgt");
        LsnmgtListNewActivity timetable = Robolectric.buildActivity(LsnmgtListNewActivity.class,
                SignedInHome.tap(home, "web-lsnmgt")).setup().get();
        ListView list = ((PullToRefreshListView) timetable.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // the loading header, the day's header and the teacher's own lesson
        AppTest.waitUntil(() -> list.getAdapter().getCount() == 3);
        JSONObject asked = server.requests().stream().filter(r -> r.path.endsWith("web-stdchk/lsnadm/select")).findFirst().get().para;
        assertEquals("sch", asked.getString("role"));
        shadowOf(list).performItemClick(2);
        Intent open = shadowOf(timetable).getNextStartedActivity();
        assertEquals("國語", new JSONObject(open.getStringExtra("data")).getString("subname"));
        LsnmgtDetailActivity detail = Robolectric.buildActivity(LsnmgtDetailActivity.class, open).setup().get();
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("niesetallot/select")));
        return detail;
    }

    private static Intent openTool(LsnmgtDetailActivity detail, String title) {
        RecyclerView menu = detail.findViewById(R.id.recyclerView);
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
            View item = Rows.view(menu, i);
            if (title.equals(((TextView) item.findViewById(R.id.titleText)).getText().toString())) {
                item.findViewById(R.id.layout).performClick();
                return shadowOf(detail).getNextStartedActivity();
            }
        }
        throw new AssertionError("no " + title + " in the lesson's menu");
    }

    /** lsnmgt.1, 2 and 4: the teacher's timetable, the lesson's hub and its student list. */
    @Test
    public void timetableOpensLessonAndStudents() throws Exception {
        LsnmgtDetailActivity detail = lesson();
        assertEquals("國語(08:10-08:55)", ((TextView) detail.findViewById(R.id.clsText)).getText().toString());
        Intent students = openTool(detail, "學生名單");
        LsnStudentListActivity list = Robolectric.buildActivity(LsnStudentListActivity.class, students).setup().get();
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("stdposition/select")));
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("executive/select")
                && "101".equals(r.para.optString("classid"))));
    }

    /** lsnmgt.5, 7, 9 and hmbook.14: the hub's students' lessons, week plan, room booking and contact book. */
    @Test
    public void lessonHubOpensItsTools() throws Exception {
        LsnmgtDetailActivity detail = lesson();
        Intent lessons = openTool(detail, "學生課表");
        assertEquals(LsnStudentLessonListActivity.class.getName(), lessons.getComponent().getClassName());
        Robolectric.buildActivity(LsnStudentLessonListActivity.class, lessons).setup();

        Intent plan = openTool(detail, "本週教學計畫");
        assertEquals(5, plan.getIntExtra("weekno", 0));
        Robolectric.buildActivity(LsnmgtPlanDetailActivity.class, plan).setup();
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("nieplt_app/select")));

        assertEquals(Classmgt_reservation.class.getName(), openTool(detail, "教室預約").getComponent().getClassName());
        Intent book = openTool(detail, "電子聯絡簿");
        assertEquals(HMBookLessonListActivity.class.getName(), book.getComponent().getClassName());
        Robolectric.buildActivity(HMBookLessonListActivity.class, book).setup();
    }
}
