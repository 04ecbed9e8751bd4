/*
 * Drives the app's screens in Robolectric tests the way a user would, and reads what the test
 * server recorded. Sign-in and the home page go through AppTest and SchoolApp's program map, and
 * the queued started intents are cleared so callers see only their own. Every view lookup first
 * calls layout, which idles the main looper around a fixed large measure, and then walks the tree
 * depth-first with collect. Every tap ends in click, which moves the clock on, finds a listening
 * view and idles the looper again. Server checks scan server.requests() by path suffix, and the
 * await helpers poll through AppTest.waitUntil, which fails with an AssertionError.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import app.core.SchoolApp;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;

/**
 * What the attendance tests (absent, absent_rfid, app_absent, act_register, morning_absent) do as
 * a user: open a program from the home grid, find and tap what the screen shows, and read the
 * server calls that came of it.
 */
public final class Screen {
    private Screen() {
    }

    /**
     * Signs USER in, lets the home page load its programs and taps PROGRAM on the grid; returns
     * the intent the home page started.
     */
    public static Intent openFromHome(SchoolServer server, String user, String program) {
        HomePageNewActivity home = home(server, user);
        // home only waits for a non-empty map, and PROGRAM may arrive later; waiting for its key
        // keeps the get below from returning null.
        AppTest.waitUntil(() -> SchoolApp.getInstance().getProgramMap().containsKey(program));
        // Started intents are queued for the whole application, so this clear makes the next
        // intent read from home the one the launcher tap started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        JSONObject item = SchoolApp.getInstance().getProgramMap().get(program);
        home.openLauncherItem(item);
        // This is null if openLauncherItem started nothing.
        return shadowOf(home).getNextStartedActivity();
    }

    /** Signs USER in and starts the home page the sign-in opens, once it has its programs. */
    public static HomePageNewActivity home(SchoolServer server, String user) {
        // signIn returns the first intent the sign-in started, which need not be the home page
        // yet.
        Intent homeIntent = AppTest.signIn(server, user, "074601");
        // the started screens are queued app-wide: skip to the home page the sign-in opens
        while (!homeIntent.getComponent().getClassName().equals(HomePageNewActivity.class.getName())) {
            // Each later screen may be started asynchronously, so the loop waits for one before
            // taking it; if no home intent ever comes, waitUntil fails the test.
            AppTest.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            homeIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // setup() runs create, start and resume, so the home page begins loading its programs.
        HomePageNewActivity home = Robolectric.buildActivity(HomePageNewActivity.class, homeIntent).setup().get();
        // the programs and the rights of the role are loaded
        AppTest.waitUntil(() -> !SchoolApp.getInstance().getProgramMap().isEmpty());
        // This drops intents the home page started while loading, so a caller's
        // getNextStartedActivity sees only what its own tap started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return home;
    }

    /** Runs the main looper until the server has received a call whose path ends with SUFFIX. */
    public static SchoolServer.Request awaitCall(SchoolServer server, String suffix) {
        AppTest.waitUntil(() -> call(server, suffix) != null);
        // The second scan runs after the wait and returns the latest match, which can be newer
        // than the one that ended the wait.
        return call(server, suffix);
    }

    /**
     * Stores ROW in TABLE of the stand-in through its own insert call, for data that must carry
     * today's date (AREA: the module path, e.g. "web-absent").
     */
    public static void insertRow(SchoolServer server, String area, String table, JSONObject row) throws Exception {
        // The request goes straight over HTTP, not through the app; for example, area "web-absent"
        // and table "setschcalendar" post to the base URL plus
        // "web-absent/service/oauth_data/setschcalendar/insert".
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(
                server.getBaseUrl() + area + "/service/oauth_data/" + table + "/insert").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // ROW travels as "para" inside an envelope that names the table, which is the shape this
        // insert path is sent in.
        JSONObject envelope = new JSONObject().put("type", "request").put("name", table).put("para", row);
        try (java.io.OutputStream out = http.getOutputStream()) {
            out.write(envelope.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and blocks for the reply; any status other than 200
        // fails the test at once.
        if (http.getResponseCode() != 200) {
            throw new AssertionError("the stand-in refused " + row);
        }
        http.getInputStream().close();
    }

    /** Lets the server's replies to calls already made come back (about half a second). */
    public static void settle() {
        // The wait uses the wall clock, not the Robolectric clock, so the looper keeps running for
        // about 500 real milliseconds whatever the test's clock shows.
        long end = System.currentTimeMillis() + 500;
        AppTest.waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** The latest call whose path ends with SUFFIX, or null. */
    public static SchoolServer.Request call(SchoolServer server, String suffix) {
        SchoolServer.Request found = null;
        for (SchoolServer.Request r : server.requests()) {
            // Because later matches overwrite earlier ones, the last match in server.requests()
            // order wins. A suffix such as "stdleave/select" matches any path ending with it.
            if (r.path.endsWith(suffix)) {
                found = r;
            }
        }
        return found;
    }

    /** How many calls have a path ending with SUFFIX. */
    public static long count(SchoolServer server, String suffix) {
        // The result is 0 when no call matches, which the tests use to show that a request was
        // never sent.
        return server.requests().stream().filter(r -> r.path.endsWith(suffix)).count();
    }

    /** Lays the window out (lists create their rows) and returns its root view. */
    public static View root(Activity activity) {
        return layout(activity.getWindow().getDecorView());
    }

    /** The shown alert dialog whose message is MESSAGE, or null. */
    public static android.app.AlertDialog alert(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count. The message is compared exactly after
            // String.valueOf, so a dialog with no message compares as the text "null".
            if (d instanceof android.app.AlertDialog && d.isShowing()
                    && message.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()))) {
                return (android.app.AlertDialog) d;
            }
        }
        return null;
    }

    /** The root view of the dialog shown last. */
    public static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This returns null before any dialog has been shown.
        return dialog == null ? null : layout(dialog.getWindow().getDecorView());
    }

    /**
     * The first idle applies pending view changes before measuring. The exact 4000 by 20000 size
     * fits every row, and the second idle runs the work that layout posts, such as RecyclerView
     * binding.
     */
    private static View layout(View root) {
        shadowOf(Looper.getMainLooper()).idle();
        // a tall, wide window, so that every row of a list gets laid out
        int width = 4000;
        int height = 20000;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        shadowOf(Looper.getMainLooper()).idle();
        return root;
    }

    /**
     * The activity's own view ID: the one outside its fragments (a toolbar fragment may hold a
     * view of the same id, which Activity.findViewById would give first).
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T own(Activity activity, int id) {
        List<View> found = new ArrayList<>();
        // Matches come in depth-first pre-order, so a view in a toolbar fragment can come before
        // the activity's own view.
        collect(activity.getWindow().getDecorView(), v -> v.getId() == id, found);
        for (View v : found) {
            try {
                // findFragment throws IllegalStateException for a view that belongs to no
                // fragment, so the first view that throws is the activity's own.
                androidx.fragment.app.FragmentManager.findFragment(v);
            } catch (IllegalStateException outsideFragments) {
                return (T) v;
            }
        }
        // This is reached when no view has the id or every match lies inside a fragment.
        throw new AssertionError("no view " + id + " outside the fragments");
    }

    /** The shown TextViews under ROOT whose text contains PART. */
    public static List<TextView> texts(View root, String part) {
        // The whole window is laid out from ROOT's root view, so ROOT may be any subtree and is
        // still measured fresh.
        layout(root.getRootView());
        List<View> found = new ArrayList<>();
        // isShown requires the view and all its ancestors to be visible. An empty PART matches
        // every shown TextView, which allTexts relies on.
        collect(root, v -> v instanceof TextView && v.isShown()
                && ((TextView) v).getText().toString().contains(part), found);
        List<TextView> texts = new ArrayList<>();
        for (View v : found) {
            texts.add((TextView) v);
        }
        return texts;
    }

    /** Waits until a shown text under the view ROOT gives contains PART; fails with the texts shown. */
    public static void awaitText(Supplier<View> root, String part) {
        try {
            // The supplier is called again on each poll, so a root that changes between polls is
            // read afresh.
            AppTest.waitUntil(() -> shows(root.get(), part));
        } catch (AssertionError e) {
            // The new error keeps the timeout as its cause and lists what was on screen, for
            // example "[a][b]".
            throw new AssertionError("no text \"" + part + "\" in " + allTexts(root.get()), e);
        }
    }

    /** Taps the tag (TagListFragment) or tab that shows NAME, scrolling a tab strip to it. */
    public static void tapTag(View root, String name) {
        layout(root);
        List<View> lists = new ArrayList<>();
        collect(root, v -> v instanceof RecyclerView, lists);
        // Each RecyclerView found is scrolled one position at a time until NAME is on screen, so a
        // tab bound off screen gets created. The loops stop as soon as the text appears.
        for (int i = 0; texts(root, name).isEmpty() && i < lists.size(); i++) {
            RecyclerView list = (RecyclerView) lists.get(i);
            for (int pos = 0; list.getAdapter() != null && pos < list.getAdapter().getItemCount() && texts(root, name).isEmpty(); pos++) {
                list.scrollToPosition(pos);
                layout(root);
            }
        }
        for (TextView t : texts(root, name)) {
            // the tag's (or tab's) own view listens, which holds the name or stands beside it
            for (View a = t; a != null; a = a.getParent() instanceof View ? (View) a.getParent() : null) {
                for (int id : new int[]{R.id.tagItemView, R.id.layout}) {
                    View item = a.findViewById(id);
                    if (item != null && item.hasOnClickListeners()) {
                        click(item);
                        return;
                    }
                }
                if (a.getParent() instanceof RecyclerView || a.getParent() instanceof android.widget.AdapterView) {
                    break;
                }
            }
        }
        // If no tag or row view listens, this falls back to tapping the first matching text, which
        // throws when nothing shows NAME.
        tap(root, name);
    }

    /** True when a shown text under ROOT contains PART. */
    public static boolean shows(View root, String part) {
        return !texts(root, part).isEmpty();
    }

    /** Every shown text under ROOT, for failure messages. */
    public static String allTexts(View root) {
        StringBuilder buf = new StringBuilder();
        for (TextView t : texts(root, "")) {
            // Shown TextViews with empty text are skipped so the failure message lists only
            // visible words.
            if (t.getText().length() > 0) {
                buf.append('[').append(t.getText()).append(']');
            }
        }
        return buf.toString();
    }

    /** Taps the first shown text under ROOT that contains PART (or the row that holds it). */
    public static void tap(View root, String part) {
        List<TextView> found = texts(root, part);
        if (found.isEmpty()) {
            throw new AssertionError("no text \"" + part + "\" in " + allTexts(root));
        }
        // The first match is taken in depth-first order, so an earlier view in the tree beats a
        // later one with the same text.
        click(found.get(0));
    }

    /** The row of LIST (a direct child) that shows PART, once the list shows it. */
    public static View row(ViewGroup list, String part) {
        // A one-element array lets the polling lambda hand the found row back out.
        View[] found = new View[1];
        try {
            AppTest.waitUntil(() -> (found[0] = findRow(list, part)) != null);
        } catch (AssertionError e) {
            throw new AssertionError("no row \"" + part + "\" in " + allTexts(list), e);
        }
        return found[0];
    }

    private static View findRow(ViewGroup list, String part) {
        for (TextView t : texts(list, part)) {
            View v = t;
            // The loop climbs to the ancestor that is a direct child of LIST. The parent check
            // ends the climb at the top of the tree, and such a text is then skipped.
            while (v.getParent() != list && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            if (v.getParent() == list) {
                return v;
            }
        }
        return null;
    }

    /**
     * Clicks V, or its nearest ancestor that listens for clicks, or else the listening row view
     * (R.id.layout) of the row V stands in, after a user's pause.
     */
    public static void click(View v) {
        // Each click is one second later on the Robolectric clock than the one before, so
        // back-to-back taps are a second apart in system-clock time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        View target = v;
        // The climb starts at V itself, so a view that listens is clicked directly.
        while (target != null && !target.hasOnClickListeners()) {
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        // This runs only when no ancestor listens. Each ancestor's subtree is searched for a
        // listening R.id.layout, and the search stops at the row boundary of a list.
        for (View a = v; target == null && a != null; a = a.getParent() instanceof View ? (View) a.getParent() : null) {
            View item = a.findViewById(R.id.layout);
            if (item != null && item.hasOnClickListeners()) {
                target = item;
            }
            if (a.getParent() instanceof RecyclerView || a.getParent() instanceof android.widget.AdapterView) {
                break;
            }
        }
        if (target == null) {
            throw new AssertionError("nothing listens for clicks on " + v);
        }
        target.performClick();
        // Idling after performClick runs posted work, so dialogs, toasts and started intents exist
        // when click returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view with ID inside the row (or dialog) ROW. */
    public static void tapId(View row, int id) {
        // findViewById searches ROW's whole subtree and returns the first match, so ids that
        // repeat across rows must be looked up from the right row.
        View v = row.findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + id);
        }
        click(v);
    }

    private static void collect(View v, Predicate<View> test, List<View> out) {
        // The parent is tested before its children, and children are visited in index order; this
        // pre-order decides which match counts as first in own, tap and row.
        if (test.test(v)) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), test, out);
            }
        }
    }
}
