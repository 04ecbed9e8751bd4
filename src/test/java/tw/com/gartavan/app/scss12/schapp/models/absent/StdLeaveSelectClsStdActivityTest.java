/*
 * Tests how staff open the class student picker from the attendance page, both from its add button
 * and from the search of the semester totals. openAbsent signs a teacher in, opens the web-absent
 * program and waits for the page's first server call before anything is tapped. The tests follow
 * each picker to the intent it starts and check the student id or the attendance call that
 * results. The search test also checks that the no-data view and the search controls stay usable
 * between searches.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;

/** Staff pick a student of their class (or search one) from 學生出缺席. */
@RunWith(RobolectricTestRunner.class)
public class StdLeaveSelectClsStdActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("absent");
    }

    private AbsentMainActivity openAbsent() {
        // "t0001" is the staff account, unlike the parent account "p0001" used by the apply tests.
        Intent intent = Screen.openFromHome(server, "t0001", "web-absent");
        AbsentMainActivity main = Robolectric.buildActivity(AbsentMainActivity.class, intent).setup().get();
        // Waiting for this call keeps the buttons from being tapped before the page has loaded its
        // data.
        Screen.awaitCall(server, "setnabsdate/select");
        return main;
    }

    /** The class teacher's own class is listed; a student leads to the leave form for them. */
    @Test
    public void classTeacherPicksStudentForLeave() {
        AbsentMainActivity main = openAbsent();
        Screen.click(Screen.own(main, R.id.addBtn2));
        Intent select = shadowOf(main).getNextStartedActivity();
        assertEquals(StdLeaveSelectClsStdActivity.class.getName(), select.getComponent().getClassName());
        StdLeaveSelectClsStdActivity activity = Robolectric.buildActivity(StdLeaveSelectClsStdActivity.class, select).setup().get();
        // The second student's row is awaited, so the class list has arrived before the first row
        // is checked without polling.
        Screen.awaitText(() -> Screen.root(activity), "2 張志明");
        assertTrue(Screen.shows(Screen.root(activity), "1 林小華"));

        // The tap is limited to stdflowLayout so the student's tag is hit rather than some other
        // text that shows the name.
        Screen.tap(Screen.own(activity, R.id.stdflowLayout), "2 張志明");
        Intent apply = shadowOf(activity).getNextStartedActivity();
        assertEquals(StdLeaveApplyActivity.class.getName(), apply.getComponent().getClassName());
        // The tapped entry is the second student, whose id 1002 must reach the leave form as the
        // "stdid" extra.
        assertEquals(1002, apply.getIntExtra("stdid", 0));
    }

    /** A search that finds nobody shows 查無資料 and leaves the search box for the next search. */
    @Test
    public void searchBoxStaysForNextSearch() {
        AbsentMainActivity main = openAbsent();
        Screen.click(Screen.own(main, R.id.addBtn2));
        StdLeaveSelectClsStdActivity activity = Robolectric.buildActivity(StdLeaveSelectClsStdActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        EditText box = Screen.own(activity, R.id.searchText);
        box.setText("無此人");
        Screen.click(Screen.own(activity, R.id.searchBtn));
        // A search with no hits shows the no-data view but must leave the box and its button
        // shown.
        assertTrue(Screen.own(activity, R.id.nodata).isShown());
        assertTrue(box.isShown() && Screen.own(activity, R.id.searchBtn).isShown());

        box.setText("志明");
        Screen.click(Screen.own(activity, R.id.searchBtn));
        // The no-data view hides again after a search that finds someone.
        assertFalse(Screen.own(activity, R.id.nodata).isShown());
        // A result reads class, seat number and name, which is the text tapped in the next test.
        assertTrue(Screen.shows(Screen.own(activity, R.id.searchRecyclerView), "1年01班 2號 張志明"));
    }

    /** The search of the semester totals finds a student by name and opens their attendance. */
    @Test
    public void searchOpensStudentAttendance() {
        AbsentMainActivity main = openAbsent();
        // tapTag is used because tabs may first need scrolling into view in their strip.
        Screen.tapTag(Screen.own(main, R.id.modeltabLayout), "學生請假");
        Screen.tapTag(Screen.own(main, R.id.switchTabLayout), "出缺統計");
        Screen.click(Screen.own(main, R.id.searchBtn));
        Intent search = shadowOf(main).getNextStartedActivity();
        // The search button starts the picker in search mode, marked by the "is_search" extra.
        assertTrue(search.getBooleanExtra("is_search", false));
        StdLeaveSelectClsStdActivity activity = Robolectric.buildActivity(StdLeaveSelectClsStdActivity.class, search).setup().get();
        // the page's own class list comes first: arriving after the search, it would replace the list the results index
        Screen.awaitText(() -> Screen.root(activity), "2 張志明");

        ((EditText) Screen.own(activity, R.id.searchText)).setText("志明");
        Screen.click(Screen.own(activity, R.id.searchBtn));
        // The result row is tapped inside searchRecyclerView so the class list's own entry is not
        // hit.
        Screen.tap(Screen.own(activity, R.id.searchRecyclerView), "1年01班 2號 張志明");
        Intent std = shadowOf(activity).getNextStartedActivity();
        assertEquals(AbsentStdMainActivity.class.getName(), std.getComponent().getClassName());
        AbsentStdMainActivity page = Robolectric.buildActivity(AbsentStdMainActivity.class, std).setup().get();
        Screen.awaitText(() -> Screen.root(page), "張志明");
        // call returns the latest select call, so the wait holds until one carries stdid 1002, the
        // student picked.
        AppTest.waitUntil(() -> Screen.call(server, "stdleave/select") != null
                && Screen.call(server, "stdleave/select").para.optInt("stdid") == 1002);
    }
}
