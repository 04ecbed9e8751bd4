/*
 * Checks the parent's side of activity roll call against a server loaded from the act_register
 * data set, with one club lesson for today added for the child before each test. One test reads
 * the week's lessons and then the 所有活動 tab; the other follows an activity row into its session
 * list, and both check what the app sent to the server.
 */
package tw.com.gartavan.app.scss12.schapp.models.act_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.DateTools;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.absent.Screen;

/** 活動點名 for a parent: the child's club lessons, activities and an activity's sessions. */
@RunWith(RobolectricTestRunner.class)
public class ActListActivityTest extends StandInTest {
    /**
     * Names the data set behind the inherited server field.
     */
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("act_register");
    }

    @Before
    public void setUp() throws Exception {
        // the child's club lesson of today, keyed by the child's id number
        Screen.insertRow(server, "web-stdchk", "lsnadm", new JSONObject()
                .put("b200000002", new JSONArray().put(new JSONObject().put("lsn_date", DateTools.currentTimestamp(8))
                        .put("lesson_desc", "社團").put("clsname", "籃球A班").put("subname", "籃球").put("room_desc", "體育館")
                        .put("chklib", "20").put("stime", "1530").put("etime", "1630")
                        .put("tealist", new JSONArray().put(new JSONObject().put("teaname", "王大明").put("teaid", 101))))));
    }

    private ActListActivity open() {
        // The home screen must route p0001 straight to ActListActivity; the assertion fails early
        // otherwise.
        Intent intent = Screen.openFromHome(server, "p0001", "act_register");
        assertEquals(ActListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActListActivity.class, intent).setup().get();
    }

    /** The parent sees the child's club lessons of the week and the activities. */
    @Test
    public void parentSeesChildActivities() throws Exception {
        ActListActivity list = open();
        ViewGroup rows = Screen.own(list, R.id.listRecycle);
        Screen.awaitText(() -> rows, "體育館");
        assertTrue(Screen.shows(rows, "今天"));
        assertTrue(Screen.shows(rows, "王大明"));
        SchoolServer.Request lessons = Screen.call(server, "lsnadm/select");
        // The lessons request uses method act and lists the child's id numbers in idnolist.
        assertEquals("act", lessons.para.getString("method"));
        assertEquals("B200000002", lessons.para.getJSONArray("idnolist").getString(0));

        // Switching tabs reuses the same recycler, which must then list 1 籃球A班 from the child's
        // activity statistics.
        Screen.tapTag(Screen.own(list, R.id.modeltabLayout), "所有活動");
        Screen.awaitText(() -> rows, "1 籃球A班");
        assertEquals("B200000002", Screen.call(server, "act_statistic/select").para.getString("idno"));
    }

    /** An activity leads to its sessions. */
    @Test
    public void activityShowsSessions() throws Exception {
        ActListActivity list = open();
        Screen.tapTag(Screen.own(list, R.id.modeltabLayout), "所有活動");
        ViewGroup rows = Screen.own(list, R.id.listRecycle);
        Screen.awaitText(() -> rows, "1 籃球A班");
        // The activity row's layout opens its sessions, which are fetched by subject number B01.
        Screen.tapId(Screen.row(rows, "1 籃球A班"), R.id.layout);
        Intent timeIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(ActTimeListActivity.class.getName(), timeIntent.getComponent().getClassName());

        ActTimeListActivity times = Robolectric.buildActivity(ActTimeListActivity.class, timeIntent).setup().get();
        Screen.awaitText(() -> Screen.root(times), "10/16");
        assertTrue(Screen.shows(Screen.root(times), "籃球社"));
        assertEquals("B01", Screen.call(server, "actlsn/select").para.getString("subno"));
    }
}
