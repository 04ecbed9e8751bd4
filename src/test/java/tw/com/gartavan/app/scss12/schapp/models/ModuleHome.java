/*
 * Support for module tests that go through the home page and then find and tap views by their
 * text. server copies a data set to a temporary folder, writing today-relative dates into its JSON
 * files, and starts SchoolServer on that copy; home and open sign in and open the home page, then
 * a module from its grid. The view helpers share one text search that skips invisible views and
 * walks a RecyclerView row by row, laying it out at each position; tap, tapInRow and click wait
 * through ScreenViews.pause first. body and toolbar tell apart views whose ids the toolbar and a
 * screen share, and nextDownload catches a file the app saves through MediaStore.
 */
package tw.com.gartavan.app.scss12.schapp.models;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import app.core.SchoolApp;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;

/** What the module tests of announcements, channels, surveys and suggestions share. */
public final class ModuleHome {
    private ModuleHome() {
    }

    /**
     * As AppTest.server(NAME), with the dates of the data set relative to today: "@TODAY@" and
     * "@TODAY-N@" (N days ago) become yyyyMMdd, for the screens that show only recent items.
     */
    public static SchoolServer server(String name) throws IOException {
        AppTest.resetSingletons();
        Path data = Paths.get("src/test/resources/data/" + name);
        // Dates are written into a temporary copy, so the data set under src/test/resources keeps
        // its placeholders for later runs.
        Path copy = Files.createTempDirectory("data-" + name);
        List<Path> files;
        try (Stream<Path> walk = Files.walk(data)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            // The path relative to the data folder is kept, so the copy has the same folder tree.
            Path target = copy.resolve(data.relativize(file).toString());
            Files.createDirectories(target.getParent());
            // Only .json files are rewritten; every other file is copied byte for byte.
            if (!file.toString().endsWith(".json")) {
                Files.copy(file, target);
                continue;
            }
            // Group 1 is the optional signed day count; for "@TODAY-3@" it is "-3".
            Matcher dates = Pattern.compile("@TODAY(-[0-9]+)?@").matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            StringBuffer text = new StringBuffer();
            while (dates.find()) {
                Calendar day = Calendar.getInstance();
                // Example: "@TODAY-3@" gives parseInt("-3") = -3, so the calendar steps back three
                // days from now; plain "@TODAY@" has no group and adds 0.
                day.add(Calendar.DATE, dates.group(1) == null ? 0 : Integer.parseInt(dates.group(1)));
                // The replacement holds only digits, so appendReplacement finds no $ or backslash
                // to read as a group reference.
                dates.appendReplacement(text, new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime()));
            }
            // appendTail adds the text after the last placeholder; a file with none is written out
            // unchanged.
            dates.appendTail(text);
            Files.write(target, text.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The server serves the rewritten copy, not the source folder.
        return SchoolServer.start(SchoolServer.DEFAULT_PORT, copy.toFile());
    }

    /**
     * Signs USERNAME in, opens the home page and taps the grid item of PROGRAM as the user does;
     * returns the screen it starts, checked to be of class SCREEN.
     */
    public static <T extends Activity> T open(SchoolServer server, String username, String program, Class<T> screen) {
        HomePageNewActivity home = home(server, username);
        // The tap needs the program's map entry, so it is polled for here.
        AppTest.waitUntil(() -> SchoolApp.getInstance().getProgramMap().containsKey(program));
        home.openLauncherItem(SchoolApp.getInstance().getProgramMap().get(program));
        // Only the first started intent is taken, and the two assertions fail at once if it names
        // another screen or another program.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(program, next.getStringExtra("prog_name_en"));
        // The screen is built from the very intent the home page sent, so it gets the extras that
        // the grid tap put in.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Signs USERNAME in and opens the home page, which loads the modules the user may use. */
    public static HomePageNewActivity home(SchoolServer server, String username) {
        Intent homeIntent = AppTest.signIn(server, username, "074601");
        // The started-activity queue is the application's: signIn may hand back the intent that
        // MainActivity queued (the school choice) before AccountRoleActivity has stored the
        // account and opened the home page.
        while (!HomePageNewActivity.class.getName().equals(homeIntent.getComponent().getClassName())) {
            // The wait only needs something at the head of the queue; the loop takes intents one
            // at a time until the home page's comes up.
            AppTest.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            homeIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return Robolectric.buildActivity(HomePageNewActivity.class, homeIntent).setup().get();
    }

    /**
     * Taps the view that shows TEXT as the user does (in a list: with the list scrolled to it): the nearest view up from it that has a click
     * listener, or, inside a list or grid, its item.
     */
    public static void tap(View root, String text) {
        // Waits out the app's tap guard before searching, so the search sees the screen as it
        // stands after the pause.
        ScreenViews.pause();
        TextView found = search(root, text);
        if (found == null) {
            // The failure lists every visible text under ROOT, to show what the screen holds
            // instead.
            throw new AssertionError("no view shows \"" + text + "\": " + texts(root));
        }
        View view = found;
        while (view != null) {
            // A clickable view counts even without a listener of its own; the first such view up
            // the chain takes the click.
            if (view.hasOnClickListeners() || view.isClickable()) {
                view.performClick();
                return;
            }
            // This check comes after the click test, so an item view that is itself clickable gets
            // performClick, not the list's item click.
            if (view.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                // The position and the id are taken from the list, as a real tap's would be.
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        // Reached when neither the view nor any ancestor is clickable and none of them sits in an
        // AdapterView.
        throw new AssertionError("\"" + text + "\" cannot be tapped");
    }

    /** Taps the view ID in the row of LIST that shows TEXT (a row's own button, e.g. delete). */
    public static void tapInRow(RecyclerView list, String text, int id) {
        ScreenViews.pause();
        TextView found = search(list, text);
        if (found == null) {
            throw new AssertionError("no row shows \"" + text + "\"");
        }
        View row = found;
        // Climbs to the list's direct child, the row; the found text lies under LIST, so the climb
        // stops there.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        // The id is looked up only within that row, so a button that every row has resolves to
        // this row's.
        row.findViewById(id).performClick();
    }

    /** The root view of the window shown last (a popup menu, a dialog). */
    @SuppressWarnings("unchecked")
    public static View topWindow() {
        AppTest.waitUntil(() -> true);
        try {
            // WindowManagerGlobal is hidden API, reached by reflection; its mViews list holds the
            // root view of each window in the order the windows were added.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> roots = (List<View>) views.get(instance);
            // The last entry is the newest window; an empty list throws IndexOutOfBoundsException.
            return roots.get(roots.size() - 1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The toolbar button ID of SCREEN (the toolbar shares ids with the screens' own buttons). */
    public static View toolbar(Activity screen, int id) {
        // The lookup starts from the toolbar's layout, so only the toolbar's copy of the id is
        // found.
        return screen.findViewById(tw.com.gartavan.app.scss12.changhuaschapp.R.id.modeltopLayout).findViewById(id);
    }

    /** The screen's own view ID, outside its toolbar (the shallowest, before those of fragments). */
    @SuppressWarnings("unchecked")
    public static <V extends View> V body(Activity screen, int id) {
        // Breadth-first, so a view nearer the content root wins over a deeper one with the same
        // id.
        java.util.ArrayDeque<View> queue = new java.util.ArrayDeque<>();
        queue.add(screen.findViewById(android.R.id.content));
        while (!queue.isEmpty()) {
            View view = queue.poll();
            // The toolbar is dropped whole: neither it nor its children enter the queue.
            if (view.getId() == tw.com.gartavan.app.scss12.changhuaschapp.R.id.modeltopLayout) {
                continue;
            }
            if (view.getId() == id) {
                return (V) view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    queue.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        // The message names the id by its resource entry name.
        throw new AssertionError("no view " + screen.getResources().getResourceEntryName(id));
    }

    /** Taps VIEW a moment after the last tap (the app ignores taps that follow too closely). */
    public static void click(View view) {
        ScreenViews.pause();
        view.performClick();
    }

    /** The first visible TextView under ROOT whose text is TEXT, or null. */
    public static TextView find(View root, String text) {
        // Runs 100 milliseconds of main-looper time first, so posted updates have landed before
        // the search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return search(root, text);
    }

    private static TextView search(View root, String text) {
        // An invisible view hides all of its children, so nothing under it can match.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Only an exact match of the whole text counts.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof RecyclerView && ((RecyclerView) root).getAdapter() != null) {
            // each row in turn, as if the list were scrolled to it
            RecyclerView list = (RecyclerView) root;
            for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
                list.scrollToPosition(position);
                // A list that has not been laid out has width 0; 480 by 800 is then used as its
                // size.
                int width = list.getWidth() > 0 ? list.getWidth() : 480;
                int height = list.getHeight() > 0 ? list.getHeight() : 800;
                list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                // Laying the list out at its own position binds the rows around POSITION, which
                // searchChildren then reads.
                list.layout(list.getLeft(), list.getTop(), list.getLeft() + width, list.getTop() + height);
                TextView found = searchChildren(list, text);
                if (found != null) {
                    return found;
                }
            }
            // A RecyclerView with no matching row returns null without a plain child search.
            return null;
        }
        return searchChildren(root, text);
    }

    private static TextView searchChildren(View root, String text) {
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = search(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Where the next file that the app saves in Downloads goes (FileDownloader writes it through
     * MediaStore, for which Robolectric has no provider): the first row inserted gets this stream.
     */
    public static ByteArrayOutputStream nextDownload() {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // The shadow resolver gives the next insert the id 1, so the new row's URI is the
        // Downloads external URI with id 1, the one the stream is registered for.
        resolver.setNextDatabaseIdForInserts(1);
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved);
        return saved;
    }

    /** The visible texts of a view and its children, joined by " | ". */
    public static String texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A non-empty TextView adds its text; an empty one adds nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
