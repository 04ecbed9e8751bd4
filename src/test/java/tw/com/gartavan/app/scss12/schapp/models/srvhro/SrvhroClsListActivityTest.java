/*
 * Exercises the honour-roll screens under Robolectric. The server comes from StandInTest through
 * the start override, built from the "srvhro" data set. Every test signs in as one user, taps the
 * "web-heromgt" tile and builds SrvhroClsListActivity from the resulting intent. Which screen
 * comes next depends on the user's role: a director gets the class grid, a homeroom teacher the
 * own class, a parent the child's page, and others a refusal. The tests follow each next started
 * activity from the shadow and build it explicitly, so the class grid, the student list and the
 * personal page are checked in sequence.
 */
package tw.com.gartavan.app.scss12.schapp.models.srvhro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.Rows;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.SignedInHome;

/** 榮譽榜: class grid, a class's students with their honour counts, one student's honours. */
@RunWith(RobolectricTestRunner.class)
public class SrvhroClsListActivityTest extends StandInTest {
    /**
     * Overrides StandInTest's hook, and the returned server is the one the tests reach through the
     * inherited server field. The data set name decides which users, classes and honours the
     * assertions below rely on.
     */
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("srvhro");
    }

    /** A director sees every class and opens one. */
    @Test
    public void directorPicksClass() {
        // The director sees every class, which in this data set is two.
        HomePageNewActivity home = SignedInHome.open(server, "t0002", "web-heromgt");
        Intent open = SignedInHome.tap(home, "web-heromgt");
        SrvhroClsListActivity classes = Robolectric.buildActivity(SrvhroClsListActivity.class, open).setup().get();

        RecyclerView grid = classes.findViewById(R.id.recyclerView);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Row 1 is the second class, and tapping its name passes class id 102 as a string extra.
        TextView name = Rows.view(grid, 1).findViewById(R.id.nameText);
        assertEquals("一年二班", name.getText().toString());
        name.performClick();
        Intent next = shadowOf(classes).getNextStartedActivity();
        assertEquals(SrvhroStdListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("102", next.getStringExtra("classid"));
    }

    /** A homeroom teacher goes to the class's counts, then to a student's honours. */
    @Test
    public void teacherSeesCountsAndStudentHonours() {
        HomePageNewActivity home = SignedInHome.open(server, "t0001", "web-heromgt");
        SrvhroClsListActivity entry = Robolectric.buildActivity(SrvhroClsListActivity.class,
                SignedInHome.tap(home, "web-heromgt")).setup().get();
        // For a homeroom teacher the entry screen forwards during setup and finishes itself, as
        // isFinishing confirms, so only the class's student list remains.
        Intent toClass = shadowOf(entry).getNextStartedActivity();
        assertEquals("101", toClass.getStringExtra("classid"));
        assertTrue(entry.isFinishing());

        SrvhroStdListActivity list = Robolectric.buildActivity(SrvhroStdListActivity.class, toClass).setup().get();
        // The header is read straight after setup without waiting, while the student rows load
        // later and have to be polled.
        assertEquals("一年一班 導師王大明", ((TextView) list.findViewById(R.id.tv_name)).getText().toString());
        RecyclerView students = list.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> students.getAdapter().getItemCount() == 2);
        android.view.View first = Rows.view(students, 0);
        assertEquals("1號 林小華 女", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("2", ((TextView) first.findViewById(R.id.tv_content)).getText().toString());
        // The honour counts come from one request whose stdids parameter holds the class's student
        // ids joined by a comma.
        assertEquals("1001,1002", server.requests().stream().filter(r -> r.path.endsWith("yl_nsrvhro/select"))
                .findFirst().get().para.optString("stdids"));

        first.findViewById(R.id.layout).performClick();
        Intent toStudent = shadowOf(list).getNextStartedActivity();
        SrvhroPersonalActivity personal = Robolectric.buildActivity(SrvhroPersonalActivity.class, toStudent).setup().get();
        assertEquals("一年一班 1號", ((TextView) personal.findViewById(R.id.tv_class)).getText().toString());
        // The honours list is located by its adapter type, SrvhroPersonalActivity.PersonalAdapter,
        // not by a view id.
        RecyclerView honours = Rows.find(personal.getWindow().getDecorView(), SrvhroPersonalActivity.PersonalAdapter.class);
        // two semesters: a header row before each honour
        AppTest.waitUntil(() -> honours.getAdapter().getItemCount() == 4);
        // Row 1 is the first honour, placed right after the header row at index 0.
        android.view.View honour = Rows.view(honours, 1);
        assertEquals("冠軍", ((TextView) honour.findViewById(R.id.tv_hroword)).getText().toString());
        assertEquals("縣長盃作文比賽", ((TextView) honour.findViewById(R.id.tv_content)).getText().toString());
    }

    /** A parent goes straight to the child's honours. */
    @Test
    public void parentGoesToChild() {
        HomePageNewActivity home = SignedInHome.open(server, "p0001", "web-heromgt");
        SrvhroClsListActivity entry = Robolectric.buildActivity(SrvhroClsListActivity.class,
                SignedInHome.tap(home, "web-heromgt")).setup().get();
        // The parent skips both lists and goes to the personal page. Here the child's id is a
        // string extra, not an int.
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(SrvhroPersonalActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1001", next.getStringExtra("stdid"));
    }

    /** A teacher who is neither a homeroom teacher nor a director has no right to the lists. */
    @Test
    public void subjectTeacherIsRefused() {
        HomePageNewActivity home = SignedInHome.open(server, "t0003", "web-heromgt");
        // The built activity is not kept. Only the refusal dialog with the text about missing
        // rights is checked.
        Robolectric.buildActivity(SrvhroClsListActivity.class, SignedInHome.tap(home, "web-heromgt")).setup();
        assertNotNull(SignedInHome.dialog("沒有權限"));
    }
}
