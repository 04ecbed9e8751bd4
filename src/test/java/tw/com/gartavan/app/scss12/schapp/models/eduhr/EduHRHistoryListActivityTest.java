/*
 * A Robolectric test, signed in first, checks the past substitute lessons screen. It waits for the
 * list's first rows, finds the reqmemo/select request the screen sent, and checks that its sdate
 * is eight characters long. It then checks that three seeded lessons are listed and that the third
 * names its subject and class.
 */
package tw.com.gartavan.app.scss12.schapp.models.eduhr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;

@RunWith(RobolectricTestRunner.class)
public class EduHRHistoryListActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("eduhr");
    }

    @Before
    public void signIn() throws Exception {
        AppTest.signIn(server, "t0001", "074601");
    }

    /** My past substitute lessons of a date range. */
    @Test
    public void pastLessonsOfRange() {
        EduHRHistoryListActivity screen = Robolectric.buildActivity(EduHRHistoryListActivity.class, new Intent()).setup().get();
        RecyclerView lessons = screen.findViewById(R.id.recyclerView);
        // The adapter is checked for null as well, because it may not be set when polling starts.
        AppTest.waitUntil(() -> lessons.getAdapter() != null && lessons.getAdapter().getItemCount() > 0);
        SchoolServer.Request asked = server.requests().stream()
                .filter(r -> r.path.endsWith("web-leave_agent/service/oauth_data/reqmemo/select")).findFirst().get();
        // Only the length of sdate is checked, not its value, so the test does not depend on the
        // day it runs; the range start is sent as an eight-character string.
        assertEquals(8, asked.para.optString("sdate").length());
        assertEquals(3, lessons.getAdapter().getItemCount());
        // bound lays out row 2 before ModuleHome.texts gathers its text.
        String lesson = ModuleHome.texts(ScreenViews.bound(lessons, 2));
        assertTrue(lesson, lesson.contains("國語") && lesson.contains("一年一班"));
    }
}
