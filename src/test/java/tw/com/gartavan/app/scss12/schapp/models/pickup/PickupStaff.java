/*
 * Helpers the pickup tests use to reach staff screens. The path runs from the home grid into
 * PickupActivity, then through the toolbar's settings button into PickupSetting, then through one
 * of its rows into a setting screen. open() remembers the list it started in a static field so
 * that pause(), called from each test's @After, can stop that list's timer. Both row() and count()
 * read the recyclerView of whatever activity they are given, so every pickup screen must use that
 * id for its list.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ModuleTestKit;

/** How the pickup staff reach their screens: the home grid, then the toolbar's settings and a settings row. */
final class PickupStaff {
    /**
     * Private so the class is used only through its static helpers.
     */
    private PickupStaff() {
    }

    /** The pickup list opened last: it reloads every ten seconds until it is paused. */
    private static PickupActivity opened;

    /** Opens the pickup list from the home grid as USERNAME; returns once the list is loaded. */
    static PickupActivity open(SchoolServer server, String username) {
        // Starts the pickup module from the home grid's web-pickup entry as the given user.
        Intent intent = ModuleTestKit.open(server, username, "web-pickup");
        PickupActivity pickup = ModuleTestKit.start(PickupActivity.class, intent);
        opened = pickup;
        // Waits for pickup/select, then settles, so the first load has been requested and pending
        // work has run before rows are read.
        AppTest.waitUntil(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("pickup/select")));
        ModuleTestKit.settle();
        return pickup;
    }

    /**
     * Pauses the pickup list opened last (a test's @After), so that its timer does not call a later
     * test's stand-in with this test's token and show that refusal over the later test's screen.
     */
    static void pause() {
        // Clearing the field after pausing makes a second call do nothing, and a test that opened
        // no list skips the pause.
        if (opened != null) {
            ModuleTestKit.pause(opened);
            opened = null;
        }
    }

    /** Opens the settings menu from the pickup list's toolbar (shown to directors). */
    static PickupSetting settings(PickupActivity pickup) {
        ModuleHome.click(ModuleHome.toolbar(pickup, R.id.settingBtn));
        Intent intent = shadowOf(pickup).getNextStartedActivity();
        assertEquals(PickupSetting.class.getName(), intent.getComponent().getClassName());
        // The menu is built directly by Robolectric because only its rows' intents are needed, not
        // ModuleTestKit's start handling.
        return Robolectric.buildActivity(PickupSetting.class, intent).setup().get();
    }

    /** Taps the settings row ROW and starts the screen it opens. */
    static <T extends Activity> T setting(PickupActivity pickup, int row, Class<T> screen) {
        // Each call builds a new settings menu from the given list, then starts the screen the
        // row's intent names with ModuleTestKit.start and settles.
        PickupSetting menu = settings(pickup);
        ModuleHome.click(menu.findViewById(row));
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T next = ModuleTestKit.start(screen, intent);
        ModuleTestKit.settle();
        return next;
    }

    /** The shown row POSITION of the screen's list. */
    static View row(Activity screen, int position) {
        // The position is among the rows currently shown by the screen's recyclerView.
        return ModuleTestKit.row(screen.findViewById(R.id.recyclerView), position);
    }

    /**
     * A missing adapter counts as 0 rows, so waits built on count() can poll before the screen
     * binds its list.
     */
    static int count(Activity screen) {
        RecyclerView.Adapter<?> rows = ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter();
        return rows == null ? 0 : rows.getItemCount();
    }

    /** Taps tag POSITION of a tag layout. */
    static void tapTag(ViewGroup tags, int position) {
        // getChildAt returns null when the position is outside the layout, so such a position
        // makes the click throw.
        tags.getChildAt(position).performClick();
    }
}
