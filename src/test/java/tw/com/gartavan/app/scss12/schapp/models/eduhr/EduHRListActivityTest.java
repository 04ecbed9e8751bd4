/*
 * Robolectric tests cover the teacher-opening list screen. The first test opens it from the module
 * key "app-edu_hr" and checks that an opening opens its detail. It then checks that tab 1 lists
 * the teacher's lessons, whose sign buttons start the roll call screen with different extras, and
 * that the history and profile buttons start their screens. The second test checks that a type
 * chosen in the search dialog filters the next page request. tab and tabItem read the tab bar's
 * grid adapter and return null until it has enough entries, which lets the waits poll safely
 * before the tabs exist.
 */
package tw.com.gartavan.app.scss12.schapp.models.eduhr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;

@RunWith(RobolectricTestRunner.class)
public class EduHRListActivityTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("eduhr");
    }

    /** The openings, one opened; my substitute lessons and their roll call; my profile. */
    @Test
    public void openingsMyLessonsAndProfile() {
        // ScreenViews.open signs in t0001 and builds the screen for the module key, so this test
        // needs no separate sign-in.
        EduHRListActivity screen = ScreenViews.open(server, "t0001", "app-edu_hr", EduHRListActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The screen counts as ready only when two openings are listed, tab 1 reads "我的代課(1)" and
        // a reqall/select request has gone out. tab returns null until then, hence the null check
        // before getText.
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 2 && tab(screen, 1) != null && tab(screen, 1).getText().toString().equals("我的代課(1)")
                && server.requests().stream().anyMatch(r -> r.path.endsWith("reqall/select")));
        assertTrue(ModuleHome.texts(ScreenViews.bound(list, 0)).contains("國小代理教師甄選"));

        ScreenViews.bound(list, 0).findViewById(R.id.layout).performClick();
        // ScreenViews.next builds the detail screen from the intent the row click recorded.
        EduHRDetailActivity detail = ScreenViews.next(screen, EduHRDetailActivity.class);
        assertEquals("國小代理教師甄選", ((TextView) detail.findViewById(R.id.titleText)).getText().toString());
        assertEquals("需具合格教師證", ((TextView) detail.findViewById(R.id.memoText)).getText().toString());

        // Tab 1 switches the list to the teacher's lessons: historyLayout becomes visible and
        // three rows are shown.
        tabItem(screen, 1).findViewById(R.id.tagItemView).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.historyLayout).getVisibility());
        assertEquals(3, list.getAdapter().getItemCount());
        ScreenViews.pause();
        // Row 1 starts roll call type "1" for class "101" with from_eduhr set. Row 2 starts type
        // "2" with absorder 3, so each row's data sets its extras.
        ScreenViews.bound(list, 1).findViewById(R.id.signBtn).performClick();
        Intent rollCall = shadowOf(screen).getNextStartedActivity();
        assertEquals(MorningAbsentClassActivity.class.getName(), rollCall.getComponent().getClassName());
        assertEquals("101", rollCall.getStringExtra("classid"));
        assertEquals("1", rollCall.getStringExtra("rollcall_type"));
        assertTrue(rollCall.getBooleanExtra("from_eduhr", false));
        ScreenViews.pause();
        ScreenViews.bound(list, 2).findViewById(R.id.signBtn).performClick();
        rollCall = shadowOf(screen).getNextStartedActivity();
        assertEquals("2", rollCall.getStringExtra("rollcall_type"));
        assertEquals(3, rollCall.getIntExtra("absorder", 0));

        screen.findViewById(R.id.historyBtn).performClick();
        assertEquals(EduHRHistoryListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        ScreenViews.toolbar(screen, R.id.btnLayout).performClick();
        assertEquals(EduHRPersonActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** The search dialog's choices become the filters of the next page request. */
    @Test
    public void openingsFilteredByType() {
        // This test signs in directly and builds the screen from an empty intent rather than from
        // the module key.
        AppTest.signIn(server, "t0001", "074601");
        EduHRListActivity screen = Robolectric.buildActivity(EduHRListActivity.class, new Intent()).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The search dialog's types come from temopnoption/select, so that request must have gone
        // out before the dialog is opened.
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 2 && server.requests().stream().anyMatch(r -> r.path.endsWith("temopnoption/select")));
        ScreenViews.own(screen, R.id.searchBtn).performClick();
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView types = search.findViewById(R.id.typeRecyclerView);
        // Type row 2 is chosen and confirmed. The next request carries zx_term "20", and the list
        // narrows to one opening.
        ScreenViews.bound(types, 2).findViewById(R.id.layout).performClick();
        search.findViewById(R.id.confirmBtn).performClick();
        AppTest.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(server.requests().stream().anyMatch(r -> "20".equals(r.para.optString("zx_term"))));
        assertTrue(ModuleHome.texts(ScreenViews.bound(list, 0)).contains("英語短期代課"));
    }

    /** The title of tab INDEX of the screen's tab bar, or null before it is shown. */
    private static TextView tab(EduHRListActivity screen, int index) {
        View item = tabItem(screen, index);
        return item == null ? null : item.findViewById(R.id.tagName);
    }

    /**
     * Returns null when the grid or its adapter is not there yet, or when index is at or beyond
     * its count. Otherwise it builds a fresh view for index from the grid's adapter.
     */
    private static View tabItem(EduHRListActivity screen, int index) {
        GridView grid = screen.findViewById(R.id.modeltabLayout).findViewById(R.id.tagListView);
        if (grid == null || grid.getAdapter() == null || grid.getAdapter().getCount() <= index) {
            return null;
        }
        return grid.getAdapter().getView(index, null, grid);
    }
}
