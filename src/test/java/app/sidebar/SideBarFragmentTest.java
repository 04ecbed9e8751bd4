/*
 * Tests the communication book's side bar. A tap on the apps grid starts CommMainActivity, and the
 * test builds that screen from the started intent. It then checks the side bar's rows, that
 * tapping a row closes the drawer, and that the side bar comes back after the screen is recreated.
 * findDrawer walks the view tree to reach the drawer.
 */
package app.sidebar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.Screen;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.CommMainActivity;

/** The side bar of the class communication book (its only host): one row a section of the class. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class SideBarFragmentTest extends StandInTest {
    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("tools/sidebar");
    }

    @Test
    public void listsSectionsAndClosesOnTap() {
        HomePageNewActivity home = Screen.home(server, null);
        Screen.tap(Screen.apps(home), "班級生活圈");
        // Builds the book from the intent that Screen.started returns for CommMainActivity after
        // the tap.
        CommMainActivity book = Robolectric.buildActivity(CommMainActivity.class, Screen.started(CommMainActivity.class)).setup().get();
        View side = book.findViewById(R.id.sideLayout);
        // Waits for one known row before reading all the rows.
        AppTest.waitUntil(() -> Screen.texts(side).contains("公告"));
        List<String> rows = Screen.texts(side);
        assertTrue(rows.toString(), rows.contains("作業") && rows.contains("訊息"));

        DrawerLayout drawer = (DrawerLayout) findDrawer(book.getWindow().getDecorView());
        Screen.tap(side, "公告");
        // Tapping a section must close the drawer at its start edge.
        assertFalse(drawer.isDrawerOpen(android.view.Gravity.START));
    }

    /** Turning the phone rebuilds the book, and the side bar with it. */
    @Test
    public void sideBarIsRebuiltWithTheBook() {
        HomePageNewActivity home = Screen.home(server, null);
        Screen.tap(Screen.apps(home), "班級生活圈");
        ActivityController<CommMainActivity> book = Robolectric.buildActivity(CommMainActivity.class, Screen.started(CommMainActivity.class)).setup();
        AppTest.waitUntil(() -> Screen.texts(book.get().findViewById(R.id.sideLayout)).contains("公告"));

        // recreate destroys and rebuilds the activity, so the side view is looked up again on the
        // new instance.
        book.recreate();
        View side = book.get().findViewById(R.id.sideLayout);
        AppTest.waitUntil(() -> Screen.texts(side).contains("公告"));
    }

    /**
     * Depth-first search that returns the first DrawerLayout in tree order, or null when the tree
     * holds none.
     */
    private static View findDrawer(View view) {
        if (view instanceof DrawerLayout) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findDrawer(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
