/*
 * Helpers that bring up a facility or visitor module screen the way a user does: sign in at school
 * 074601, wait for the home page's loaded flags, open a module from the grid, then reach its
 * views. Robolectric's started-activity queues are read at each step: signIn takes the
 * application's queue up to the home page's intent, while open and started read a screen's own
 * queue. tap advances the main looper's clock before clicking so time-based click guards let it
 * through, and own and shown find views that the default lookups miss.
 */
package tw.com.gartavan.app.scss12.schapp.models;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.core.SchoolApp;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;

/**
 * What the tests of the facility and visitor modules (maintain, prtyfix, equip_lend, ems, guard)
 * share: the home page as a signed-in user sees it, the module opened from its grid, and a tap
 * that passes the app's guard against double clicks.
 */
public final class FacilityHome {
    private FacilityHome() {
    }

    /** Signs USER in and opens the home page, once it has stored the school's data and rights. */
    public static HomePageNewActivity home(SchoolServer server, String user) {
        Intent intent = signIn(server, user);
        HomePageNewActivity home = Robolectric.buildActivity(HomePageNewActivity.class, intent).setup().get();
        // Building the home page starts its loads; the grid is only used once both private flags,
        // read through HomeGrid.flag, are true.
        AppTest.waitUntil(() -> HomeGrid.flag(home, "schoolDataLoaded") && HomeGrid.flag(home, "programAuthLoaded"));
        return home;
    }

    /**
     * Signs USER in as AppTest.signIn does and returns the intent of the home page that the sign-in
     * opens. (The started activities are one stack for the whole app: AppTest.signIn may hand back
     * the school choice that MainActivity started before the home page is opened.)
     */
    public static Intent signIn(SchoolServer server, String user) {
        Intent intent = AppTest.signIn(server, user, "074601");
        // A null intent, or one without a component, falls through to the wait below.
        if (intent != null && intent.getComponent() != null
                && HomePageNewActivity.class.getName().equals(intent.getComponent().getClassName())) {
            return intent;
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // peek leaves the queue as it is, so the wait is met only once the home page's intent
        // heads the queue; getNextStartedActivity then removes that same intent.
        AppTest.waitUntil(() -> {
            Intent next = app.peekNextStartedActivity();
            return next != null && next.getComponent() != null
                    && HomePageNewActivity.class.getName().equals(next.getComponent().getClassName());
        });
        return app.getNextStartedActivity();
    }

    /** Taps the module PROG on the home grid; returns the intent of the screen it starts. */
    public static Intent open(HomePageNewActivity home, String prog) {
        // The entry is read from the app-wide program map as it stands: nothing here waits for
        // PROG to appear in it.
        home.openLauncherItem(SchoolApp.getInstance().getProgramMap().get(prog));
        // Null when the tap started nothing.
        return shadowOf(home).getNextStartedActivity();
    }

    /** Waits until SCREEN has started an activity of class TARGET; returns its intent. */
    public static Intent started(Activity screen, Class<? extends Activity> target) {
        AppTest.waitUntil(() -> {
            Intent next = shadowOf(screen).peekNextStartedActivity();
            return next != null && next.getComponent() != null && target.getName().equals(next.getComponent().getClassName());
        });
        // The intent is removed only once the match heads the queue, so a later call sees the one
        // after it.
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Clicks the view as a user does, a moment after any earlier click. */
    public static void tap(View view) {
        // Advancing the main looper's clock by one second runs any delayed work and puts this
        // click well past the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        // Then runs what the click posted, so its effects are visible when tap returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The screen's own view with the id ID where the toolbar fragment above it has one of the same
     * id: the last such view in the layout.
     */
    public static View own(Activity screen, int id) {
        List<View> found = new ArrayList<>();
        // The whole decor view is searched, toolbar fragment included, and matches are recorded in
        // depth-first pre-order.
        collect(screen.getWindow().getDecorView(), id, found);
        // The last match in that order is returned; with no match the result is null.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /**
     * Checks a group's own id before its children, so nested views with the same id all land in
     * FOUND.
     */
    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** The row at POSITION as the list shows it on the screen (laid out, so it knows its position). */
    public static View shown(RecyclerView list, int position) {
        // Scrolling first makes POSITION one of the rows the layout binds.
        list.scrollToPosition(position);
        // Exactly 1440 pixels wide and at most 4000 tall: the list gets room for many rows without
        // a parent to size it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1440, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        // Only rows that the layout bound have a view holder.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
