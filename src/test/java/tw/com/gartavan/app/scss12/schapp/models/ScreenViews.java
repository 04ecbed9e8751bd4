/*
 * Static helpers that let Robolectric tests reach and drive the app's screens the way a user does.
 * Screens are started from an intent: either the one the home grid produced through
 * ModuleTestKit.open, or the last one an activity started. Each screen is brought up with setup()
 * before it is returned. View lookups walk the tree depth first, and own prunes the toolbar
 * subtree so that an id the toolbar shares resolves to the screen's view. Every tap is preceded by
 * a one-second idle of the main looper, so the app's rapid-click guard sees time pass between
 * taps.
 */
package tw.com.gartavan.app.scss12.schapp.models;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import schoolserver.SchoolServer;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

/**
 * The staff screens as the user meets them: a module opened from the home grid (ModuleTestKit),
 * the screen a tap started, rows bound as the list binds them or laid out by the list itself
 * (listeners that ask the holder for its adapter position need the latter), the shown texts, the
 * screen's own view of an id that its toolbar also has, the toolbar's and the home page's quick
 * buttons, and a menu that popped up.
 */
public final class ScreenViews {
    private ScreenViews() {
    }

    /** Signs USERNAME in, taps PROGRAM on the home grid and starts the screen it opens, checked to be SCREEN. */
    public static <T extends Activity> T open(SchoolServer server, String username, String program, Class<T> screen) {
        // ModuleTestKit.open gives the intent the tapped grid entry would start, or null. Both the
        // target class and the prog_name_en extra are checked, so a wrong module that opens the
        // right screen class still fails.
        Intent intent = ModuleTestKit.open(server, username, program);
        if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())
                || !program.equals(intent.getStringExtra("prog_name_en"))) {
            throw new AssertionError(program + " opened " + intent);
        }
        // setup() takes the activity through create, start and resume, so its views exist and its
        // first requests are out when it is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Starts the screen that FROM started last, with the extras it sent, checked to be SCREEN. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent from the activity's queue, so a second call
        // moves on to the next started screen instead of repeating this one.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !screen.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + screen.getName() + ", started " + next);
        }
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The view of row POSITION bound as the list binds it (for rows whose listeners keep their item). */
    public static View bound(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // The holder is made and bound outside the list, so it belongs to no RecyclerView and its
        // adapter-position queries do not report the row's position; listeners that read it need
        // row instead.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Row POSITION as LIST lays it out, measured tall enough to hold every row. */
    public static View row(RecyclerView list, int position) {
        // The width is fixed at 1080 px and the height may grow up to 100000 px, so the list
        // measures to the full height of its rows and lays every row out. For example, three rows
        // of 200 px measure 600 px and are laid out from 0 to 600.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        // This is null when the row was not laid out, for example a position at or past the item
        // count, which the message reports.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new AssertionError("no row " + position + " of " + list.getAdapter().getItemCount());
        }
        return holder.itemView;
    }

    /** The screen's view ID outside its toolbar. */
    public static <T extends View> T own(Activity screen, int id) {
        // Searching from the content root while pruning modeltopLayout hides the toolbar's copy of
        // an id. When the screen has no modeltopLayout the skip is null, so the whole content is
        // searched.
        T found = find(screen.findViewById(android.R.id.content), id, screen.findViewById(R.id.modeltopLayout));
        if (found == null) {
            throw new AssertionError("no view " + screen.getResources().getResourceEntryName(id));
        }
        return found;
    }

    /** The toolbar's button ID; a tap on it comes a while after the user's last tap. */
    public static View toolbar(Activity screen, int id) {
        // Idling one second keeps the tap that follows from counting as too soon after the last
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen.findViewById(R.id.modeltopLayout).findViewById(id);
    }

    /** Taps the item TITLE of the menu that popped up last over SCREEN (a PopupMenu of androidx). */
    public static void popupItem(Activity screen, String title) {
        ShadowWindowManagerImpl windows = Shadow.extract(screen.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        // The shadow lists window roots in the order they were added, so walking backwards
        // searches the newest popup first.
        for (int v = views.size() - 1; v >= 0; v--) {
            ListView list = find(views.get(v), ListView.class);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof MenuItem && title.equals(((MenuItem) item).getTitle().toString())) {
                    // performItemClick, given a view the adapter builds for that item, reaches the
                    // list's item-click listener as a touch on the row would. The first matching
                    // title wins.
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The home page's quick button NAME, or null while the home page has not shown it. */
    public static View hotKey(Activity home, String name) {
        // keys is null until the home page has inflated its hot-key row; the loop then ends at
        // once and null is returned.
        ViewGroup keys = home.findViewById(R.id.hotKeyLayout);
        for (int i = 0; keys != null && i < keys.getChildCount(); i++) {
            View key = keys.getChildAt(i);
            // The label id comes from the com.youth.banner library's resources, and a key without
            // that label is passed over.
            TextView text = key.findViewById(com.youth.banner.R.id.text);
            if (text != null && name.contentEquals(text.getText())) {
                return key.findViewById(R.id.layout);
            }
        }
        return null;
    }

    /** Touches SCREEN where VIEW shows, as a finger does: the window hands the touch to whatever view lies there. */
    public static void touchAt(Activity screen, View view) {
        // Going through the decor view lets the window's own hit testing pick the receiver, so a
        // view covered at that point does not get the touch.
        touchIn(screen.getWindow().getDecorView(), view);
    }

    /** Touches DIALOG where VIEW shows, as on a screen. */
    public static void touchAt(android.app.Dialog dialog, View view) {
        touchIn(dialog.getWindow().getDecorView(), view);
    }

    private static void touchIn(View window, View view) {
        pause();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (!view.isShown() || view.getWidth() <= 0 || view.getHeight() <= 0) {
            throw new AssertionError("nothing to touch at " + view);
        }
        // The touch lands in the view's centre: a view at 100,400 that is 200 by 80 px is touched
        // at 200,440.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A View runs its click in a message posted on ACTION_UP, so the looper is idled to run it
        // before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the time pass that the app needs between two taps (SchoolApp.isRapidClick). */
    public static void pause() {
        // Idling the paused main looper for a second also advances SystemClock, and it runs the
        // messages due in that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The first view of the type under the view, itself included. */
    public static <T extends View> T find(View view, Class<T> type) {
        // The view itself is checked before its children, and an earlier child's subtree wins over
        // later siblings.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The cast is unchecked: asking for the wrong view type fails with ClassCastException where
     * the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, int id, View skip) {
        // The skip subtree is pruned whole, including the skip view itself even when its id
        // matches.
        if (view == skip) {
            return null;
        }
        if (view.getId() == id) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), id, skip);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
