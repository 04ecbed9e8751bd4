/*
 * Drives the service-learning screens under Robolectric against a SchoolServer built from a named
 * data set. Each test signs in as a user and opens ServiceClsListActivity with the intent that the
 * home page's "lsh" tile produces. The tests then follow each intent by hand: they take the next
 * started activity from the current screen's shadow and build it, so the class list, student list
 * and student record run one after another without a real activity stack. The server field is
 * shared. open assigns it, and stopServer stops only the last server assigned, so a test that
 * opens twice must stop the earlier server itself.
 */
package tw.com.gartavan.app.scss12.schapp.models.service_learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.Rows;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.SignedInHome;

/** 服務學習: the junior-high classes, a class's hours and scores, one student's record. */
@RunWith(RobolectricTestRunner.class)
public class ServiceClsListActivityTest {
    /**
     * Stays null until open runs, so every test must call open before stopServer runs after it.
     */
    private SchoolServer server;

    /**
     * Runs after each test but stops only the server last assigned, which is why the routing test
     * stops each earlier server before it reopens.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The order matters here. The server must exist before SignedInHome signs in against it, and
     * the activity is built from the intent that tapping the "lsh" tile yields. setup then drives
     * that activity through create, start and resume.
     */
    private ServiceClsListActivity open(String data, String username) throws Exception {
        server = AppTest.server(data);
        HomePageNewActivity home = SignedInHome.open(server, username, "lsh");
        return Robolectric.buildActivity(ServiceClsListActivity.class, SignedInHome.tap(home, "lsh")).setup().get();
    }

    /** The module's manager picks a class, sees its students, opens one's record. */
    @Test
    public void managerBrowsesClassToStudentRecord() throws Exception {
        // The data set name picks the manager fixture, and this user's grid holds two classes.
        ServiceClsListActivity classes = open("service_learn", "t0002");
        RecyclerView grid = classes.findViewById(R.id.recyclerView);
        assertEquals(2, grid.getAdapter().getItemCount());
        // The click goes to the row's name text, and the started intent carries the class id as a
        // string extra.
        Rows.view(grid, 0).findViewById(R.id.nameText).performClick();
        Intent toClass = shadowOf(classes).getNextStartedActivity();
        assertEquals("701", toClass.getStringExtra("classid"));

        // The student list loads from the server after setup, so its row count is polled instead
        // of being read at once.
        ServiceStdListActivity list = Robolectric.buildActivity(ServiceStdListActivity.class, toClass).setup().get();
        RecyclerView students = list.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> students.getAdapter().getItemCount() == 2);
        assertEquals("七上時數", ((TextView) list.findViewById(R.id.tv_hours_title)).getText().toString());
        View second = Rows.view(students, 1);
        assertEquals("2號 張志明", ((TextView) second.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("12.5", ((TextView) second.findViewById(R.id.tv_hours)).getText().toString());
        assertEquals("2", ((TextView) second.findViewById(R.id.tv_all_score)).getText().toString());
        // Checks the request as well as the screen: the first call to the select endpoint must
        // carry the method getClsRecord. findFirst().get() throws if no such request was made,
        // which fails the test.
        assertEquals("getClsRecord", server.requests().stream().filter(r -> r.path.endsWith("lsh/service_learn/select"))
                .findFirst().get().para.optString("method"));

        // The student id travels as an int extra, unlike the class id. The default of -1 in
        // getIntExtra shows up if the extra is missing.
        Rows.view(students, 0).findViewById(R.id.layout).performClick();
        Intent toStudent = shadowOf(list).getNextStartedActivity();
        assertEquals(1001, toStudent.getIntExtra("stdid", -1));
        ServiceStdRecordActivity record = Robolectric.buildActivity(ServiceStdRecordActivity.class, toStudent).setup().get();
        RecyclerView services = record.findViewById(R.id.recyclerView);
        AppTest.waitUntil(() -> services.getAdapter().getItemCount() == 1);
        assertEquals("七年一班 1號 林小華", ((TextView) record.findViewById(R.id.tv_name)).getText().toString());
        // The summary joins two lines with a newline, and its 6 service hours match the single
        // service row checked below.
        assertEquals("七上 1\n服務 6", ((TextView) record.findViewById(R.id.tv_7p)).getText().toString());
        View service = Rows.view(services, 0);
        assertEquals("淨灘活動", ((TextView) service.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("6小時", ((TextView) service.findViewById(R.id.tv_hours)).getText().toString());
    }

    /** The class list's search finds a student by name and opens the record. */
    @Test
    public void managerSearchesStudent() throws Exception {
        ServiceClsListActivity classes = open("service_learn", "t0002");
        // doMenu opens the search as an AlertDialog. The test finds the dialog's EditText and
        // ListView by type inside its decor view.
        classes.findViewById(R.id.doMenu).performClick();
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        EditText query = ScreenViews.find(search.getWindow().getDecorView(), EditText.class);
        // The match count is asserted right after setText with no wait, so the test expects the
        // filtering to happen within that call.
        query.setText("志明");
        ListView found = ScreenViews.find(search.getWindow().getDecorView(), ListView.class);
        assertEquals(1, found.getAdapter().getCount());
        // Clicking the only match starts the record screen for student 1002 directly from the
        // class list.
        shadowOf(found).performItemClick(0);
        assertEquals(1002, shadowOf(classes).getNextStartedActivity().getIntExtra("stdid", -1));
    }

    /** A homeroom teacher goes to the own class; a parent to the child's record; others are refused. */
    @Test
    public void teacherAndParentAreRoutedOthersRefused() throws Exception {
        // The same data set is used for three users: a homeroom teacher, a parent and a third
        // teacher. Each open replaces the server field, so the previous server is stopped before
        // the next open.
        ServiceClsListActivity entry = open("service_learn_teacher", "t0001");
        // For a homeroom teacher the entry screen forwards during setup, straight to the teacher's
        // own class 701.
        assertEquals("701", shadowOf(entry).getNextStartedActivity().getStringExtra("classid"));
        server.stop();

        entry = open("service_learn_teacher", "p0001");
        // For the parent the entry screen skips both lists and opens the child's record with the
        // int id 1001.
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(ServiceStdRecordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1001, next.getIntExtra("stdid", -1));
        server.stop();

        // The returned activity is not needed, because the refusal is seen only as a dialog that
        // SignedInHome finds by its exact text.
        open("service_learn_teacher", "t0003");
        assertNotNull(SignedInHome.dialog("本功能開放對象：「服務學習」之管理權、班級導師、國中學生的家長、國中學生，謝謝。"));
    }
}
