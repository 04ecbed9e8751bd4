/*
 * Opens a module from the home grid for a signed-in user and reaches the opened screen's views.
 * open signs in, builds the home page, waits until the program map has the module and both loaded
 * flags (read by reflection through flag) are true, empties the home page's started queue, then
 * taps the grid item and returns the intent it started. row lays a list out tall enough to bind a
 * row, tag clicks an item of the tag bar, and own finds a view outside the toolbar.
 */
package tw.com.gartavan.app.scss12.schapp.models;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

import app.core.SchoolApp;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;

/**
 * The way a signed-in user opens a module: the home page loads the programs, their rights and the
 * school's base data, and a tap on the module's grid item sends the intent of its program-map
 * entry (with the extra "prog_name_en").
 */
public final class HomeGrid {
    private HomeGrid() {
    }

    /** Signs USERNAME in at school 074601, opens the home page and taps PROG_NAME_EN on its grid. */
    public static Intent open(SchoolServer server, String username, String progNameEn) {
        return open(server, username, "074601", progNameEn);
    }

    /** Signs USERNAME in at school SCHNO, opens the home page and taps PROG_NAME_EN on its grid. */
    public static Intent open(SchoolServer server, String username, String schno, String progNameEn) {
        Intent homeIntent = AppTest.signIn(server, username, schno);
        HomePageNewActivity home = Robolectric.buildActivity(HomePageNewActivity.class, homeIntent).setup().get();
        SchoolApp app = SchoolApp.getInstance();
        // The map key and both flags are polled together, because the tap below needs all three.
        AppTest.waitUntil(() -> app.getProgramMap().containsKey(progNameEn)
                && flag(home, "schoolDataLoaded") && flag(home, "programAuthLoaded"));
        // Emptying the queue here means the intent returned below can only be one that the tap
        // started.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what the home page opened by itself (none is expected) is not the module
        }
        home.openLauncherItem(app.getProgramMap().get(progNameEn));
        // Null when the tap started nothing.
        return shadowOf(home).getNextStartedActivity();
    }

    /** The view of a list's row as the user sees it (the list is laid out first). */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        // The layout is always at least 20000 pixels tall, whatever was measured, so rows far down
        // the adapter get bound; its width of 1080 matches the measure.
        list.layout(0, 0, 1080, Math.max(list.getMeasuredHeight(), 20000));
        // Rows outside the laid-out area have no view holder.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the tag at POSITION of the screen's tag bar (TagListFragment). */
    public static void tag(Activity screen, int position) {
        AdapterView<?> tags = screen.findViewById(R.id.tagListView);
        // getView with no view to recycle builds a fresh item for POSITION, and that item is
        // clicked without being attached to the bar.
        View item = tags.getAdapter().getView(position, null, tags);
        // The click goes to the item's view with the id layout, or to tagItemView when the item
        // has no such view.
        View target = item.findViewById(R.id.layout);
        (target != null ? target : item.findViewById(R.id.tagItemView)).performClick();
    }

    /**
     * The screen's own view with the id, outside the toolbar (modeltopLayout), whose layout
     * reuses ids such as sendBtn and moreBtn.
     */
    public static View own(Activity screen, int id) {
        // The search starts at the content view, so the window decor around it is left out.
        return find(screen.findViewById(android.R.id.content), id);
    }

    /**
     * Depth-first, and the first match wins.
     */
    private static View find(View view, int id) {
        if (view.getId() == id) {
            return view;
        }
        // The toolbar's own id is still checked above, but nothing inside it is searched, so its
        // sendBtn or moreBtn never shadows the screen's.
        if (view instanceof ViewGroup && view.getId() != R.id.modeltopLayout) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The home page's own "loaded" flags: its base data and the module rights have arrived. */
    static boolean flag(HomePageNewActivity home, String name) {
        try {
            // getDeclaredField sees only fields declared on HomePageNewActivity itself, private
            // ones included; a field that is absent becomes an IllegalStateException.
            Field field = HomePageNewActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getBoolean(home);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
