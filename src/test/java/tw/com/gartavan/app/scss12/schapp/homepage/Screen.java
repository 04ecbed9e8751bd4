/*
 * Gives tests a user's view of a screen. Texts are gathered from visible views only, a tap finds a
 * text and clicks the nearest view that handles it, and started activities are read from
 * Robolectric's queue of recorded starts. home signs the teacher in and returns a loaded home
 * page, after clearing that queue so later started calls only see what the test caused. Every wait
 * goes through AppTest.waitUntil.
 */
package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.account.LoginPage;
import tw.com.gartavan.app.scss12.schapp.models.ModuleHome;
import tw.com.gartavan.app.scss12.schapp.models.ScreenViews;

/** What a user sees and taps on a screen: the texts shown, a tap on a text, the screen that opens. */
public final class Screen {
    /**
     * Holds only static helpers and is never made.
     */
    private Screen() {
    }

    /** Every text shown under the view (visible views only). */
    public static List<String> texts(View root) {
        List<String> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    /**
     * Walks depth-first in child order. An invisible view ends the walk of its whole subtree, even
     * where a child is marked visible. Text views with empty text add nothing, so the list only
     * ever holds non-empty strings.
     */
    private static void collect(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Taps the text (or the nearest clickable view around it) under the view. */
    public static void tap(View root, String text) {
        // find returns the first visible exact match. With duplicate texts, the one earliest in
        // depth-first order is tapped.
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts(root));
        }
        // a row of a list or grid that takes item taps
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof android.widget.AdapterView
                    && ((android.widget.AdapterView<?>) row.getParent()).getOnItemClickListener() != null) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                // An always-true condition makes this one pass through AppTest.waitUntil, not a
                // real wait.
                AppTest.waitUntil(() -> true);
                return;
            }
        }
        // the row the text is in: the nearest view around it that takes taps
        View target = null;
        while (target == null && view != null) {
            target = clickable(view);
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        target.performClick();
        AppTest.waitUntil(() -> true);
    }

    /**
     * Returns the view itself if it has a listener, or else the first child, searched depth-first,
     * that has one. It returns null when none does.
     */
    private static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Matches the whole text exactly, not a part of it, and skips invisible subtrees as texts
     * does. It returns null when no view matches.
     */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the app to start an activity of the class; other starts are passed over. */
    public static Intent started(Class<?> target) {
        Intent[] found = new Intent[1];
        AppTest.waitUntil(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(target.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The teacher signs in and the home page loads its programs, cards and hot keys (extras: added to its intent). */
    public static HomePageNewActivity home(SchoolServer server, Intent extras) {
        LoginPage.deviceId();
        // If sign-in does not lead straight to the home page, the home page start is awaited from
        // the queue instead.
        Intent home = AppTest.signIn(server, "t0001", "074601");
        if (!HomePageNewActivity.class.getName().equals(home.getComponent().getClassName())) {
            home = started(HomePageNewActivity.class);
        }
        // Drops the sign-in starts, so a test's started calls only see starts that the test itself
        // caused.
        clearStarts();
        if (extras != null) {
            // Extras are merged into the real home intent, so tests can add a crash report and the
            // like without losing what sign-in put there.
            home.putExtras(extras);
        }
        HomePageNewActivity page = Robolectric.buildActivity(HomePageNewActivity.class, home).setup().get();
        RecyclerView grid = page.findViewById(R.id.gridView);
        // The page counts as loaded once the grid has items and the messages have been asked for.
        // Tests that read cards still wait for their own texts.
        AppTest.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0
                && server.requests().stream().anyMatch(r -> r.path.endsWith("appmessage/select")));
        AppTest.waitUntil(() -> true);
        return page;
    }

    /** The home page's program grid, which shows only on its 應用 tab: the tab is chosen first. */
    public static View apps(HomePageNewActivity page) {
        // The tab must be chosen first, or the grid gives no programs to find or tap.
        ModuleHome.tap(page.findViewById(R.id.switchTabLayout), "應用");
        ScreenViews.pause();
        return page.findViewById(R.id.gridView);
    }

    /** The home page's drawer. */
    public static View drawer(HomePageNewActivity page) {
        // The drawer is the view of the fragment in R.id.menulist. Taps go inside it.
        return page.getSupportFragmentManager().findFragmentById(R.id.menulist).getView();
    }

    /** Passes over every start so far. */
    public static void clearStarts() {
        // The empty body is the point: each check takes one start off the queue, until none is
        // left.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // passed over
        }
    }
}
