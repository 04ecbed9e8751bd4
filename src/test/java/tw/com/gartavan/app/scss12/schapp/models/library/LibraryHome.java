/*
 * Shared steps for the library tests. It starts the library server and opens the library menu
 * through the national reading entry, checking on the way that the entry hands over to
 * LibActivity. It taps menu items by their visible name and reads texts and rows from screens that
 * keep their list in R.id.recyclerView. Every open() call builds a fresh chain of activities, so
 * each test starts from the menu, never from another test's screens.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.LocalImages;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;
import tw.com.gartavan.app.scss12.schapp.models.national_lib.National_libMainNewActivity;

/**
 * How a teacher of a school with the newer library reaches the library screens: the home grid's
 * 全國閱讀, which hands over to the library menu (LibActivity), then a menu item.
 */
final class LibraryHome {
    /**
     * The private constructor keeps the class as a holder of static helpers only.
     */
    private LibraryHome() {
    }

    /**
     * Every library test class returns this from start(), so all of them share the same library
     * data and image setup.
     */
    static SchoolServer server() throws Exception {
        SchoolServer server = AppTest.server("library");
        LocalImages.only(RuntimeEnvironment.getApplication());
        return server;
    }

    /** The library menu, once it shows its items. */
    static LibActivity open(SchoolServer server) {
        Intent intent = ModuleTestKit.open(server, "t0001", "national_lib");
        National_libMainNewActivity main = Robolectric.buildActivity(National_libMainNewActivity.class, intent).setup().get();
        // The entry screen only forwards to another activity. The test asserts the target is
        // LibActivity and then builds that activity from the same intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LibActivity.class.getName(), next.getComponent().getClassName());
        LibActivity menu = Robolectric.buildActivity(LibActivity.class, next).setup().get();
        RecyclerView items = menu.findViewById(R.id.recyclerView);
        // A menu with no items would make tap() fail, so open() returns only once at least one
        // item is shown.
        AppTest.waitUntil(() -> items.getAdapter().getItemCount() > 0);
        return menu;
    }

    /** Taps the menu item NAME. */
    static void tap(LibActivity menu, String name) {
        RecyclerView items = menu.findViewById(R.id.recyclerView);
        // Items are compared by their full nameText; the first exact match is clicked and the loop
        // returns.
        for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
            View item = ModuleTestKit.row(items, i);
            if (name.equals(((TextView) item.findViewById(R.id.nameText)).getText().toString())) {
                ModuleHome.click(item);
                return;
            }
        }
        // An unknown name fails the test here, not later with a missing next activity.
        throw new AssertionError("no menu item " + name);
    }

    /** Taps the menu item NAME and starts the screen it opens. */
    static <T extends Activity> T open(SchoolServer server, String name, Class<T> screen) {
        LibActivity menu = open(server);
        tap(menu, name);
        // ScreenViews.next turns the intent that the tap recorded into the started screen of type
        // T.
        return ScreenViews.next(menu, screen);
    }

    static String text(View root, int id) {
        // The view must exist and be a TextView; a wrong id fails with an exception rather than a
        // false value.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int count(Activity screen) {
        RecyclerView.Adapter<?> rows = ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter();
        // Before the screen sets its adapter, the count is 0, so waits on count() can start right
        // after the screen is built.
        return rows == null ? 0 : rows.getItemCount();
    }

    static View row(Activity screen, int position) {
        // Positions follow the adapter; the row view comes from ModuleTestKit.row.
        return ModuleTestKit.row(screen.findViewById(R.id.recyclerView), position);
    }
}
