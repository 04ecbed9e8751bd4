/*
 * Opens a student module the way a user does and lays out its views for the tests. home signs in,
 * takes intents off the application's started queue until the home page's comes up, builds the
 * home page and waits for the course cache and the program map; open then taps the program and
 * takes intents off the home page's queue until one names the program's model_class. start builds
 * a screen with a layout pass before resume and records its controller in STARTED so that pause
 * can reach it later. settle lets replies land, and row and rowsText read a list's rows.
 */
package tw.com.gartavan.app.scss12.schapp.models;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.core.SchoolApp;
import app.data.CourseCache;
import schoolserver.SchoolServer;
import testsupport.AppTest;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;

/**
 * What the tests of the student modules (awrd, rew_pun, stdbasicmgt, stdhealth) share: opening a
 * module the way a user does (sign in, the home page with the school's lists and program map, a
 * tap on the program's tile), letting replies land, and reaching the rows of a RecyclerView.
 */
public final class ModuleTestKit {
    /**
     * Holds the controllers of the screens start() built since the last home(); home() clears it
     * and pause() looks screens up in it.
     */
    private static final List<ActivityController<?>> STARTED = new ArrayList<>();

    private ModuleTestKit() {
    }

    /** Opens the program from the home grid; returns the intent the home page sent. */
    public static Intent open(SchoolServer server, String username, String progNameEn) {
        HomePageNewActivity home = home(server, username);
        AppTest.waitUntil(() -> SchoolApp.getInstance().getProgramMap().containsKey(progNameEn));
        JSONObject program = SchoolApp.getInstance().getProgramMap().get(progNameEn);
        // The program map entry's "model_class" holds the Class of the module screen, and its name
        // is what the started intent must carry.
        String screen = ((Class<?>) program.opt("model_class")).getName();
        home.openLauncherItem(program);
        Intent next;
        // Intents of other screens are dropped until the module's comes up; the result is null
        // when the queue runs out first.
        do {
            next = shadowOf(home).getNextStartedActivity();
        } while (next != null && !screen.equals(next.getComponent().getClassName()));
        return next;
    }

    /** Signs in and starts the home page; returns once it has the school's lists and the program map. */
    public static HomePageNewActivity home(SchoolServer server, String username) {
        // Each new sign-in forgets the controllers that earlier screens left.
        STARTED.clear();
        Intent homeIntent = AppTest.signIn(server, username, "074601");
        // the started-screen queue is the app's: what signIn hands back may be an earlier
        // screen's intent, sent before the role choice has stored the account and opened home
        while (homeIntent == null || !HomePageNewActivity.class.getName().equals(homeIntent.getComponent().getClassName())) {
            AppTest.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            homeIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        HomePageNewActivity home = Robolectric.buildActivity(HomePageNewActivity.class, homeIntent).setup().get();
        // The course cache and the program map must both be non-empty; either one empty keeps the
        // wait going.
        AppTest.waitUntil(() -> !CourseCache.getInstance(home).getAll().isEmpty()
                && !SchoolApp.getInstance().getProgramMap().isEmpty());
        return home;
    }

    /** Lets the replies the stand-in has already sent reach the screen (half a second). */
    public static void settle() {
        // Counts wall-clock time, not the looper's: the main looper is drained again and again for
        // half a second, so replies posted from other threads meanwhile are run too.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The view of row POSITION of a RecyclerView, laid out on a tall screen. */
    public static View row(RecyclerView list, int position) {
        // Exactly 1080 wide and 20000 tall, so many rows get bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when POSITION lies outside what the layout bound.
        return holder == null ? null : holder.itemView;
    }

    /**
     * Starts a screen as setup() does, but lays its window out at the screen's size before it
     * resumes, as a device's first frame does before the server's first reply comes in (screens
     * that size their grids from a view's width need it; the test looper draws no frames itself).
     */
    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // create, start and postCreate run as in setup(), stopping before resume.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).create().start().postCreate(null);
        View window = controller.get().getWindow().getDecorView();
        DisplayMetrics size = controller.get().getResources().getDisplayMetrics();
        // The decor view is measured and laid out at the display's full pixel size, so views
        // already have their widths when onResume runs.
        window.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, size.widthPixels, size.heightPixels);
        // Recorded so that pause() can reach this controller later.
        STARTED.add(controller);
        // resume and visible finish what setup() would do.
        return controller.resume().visible().get();
    }

    /** Every text of a RecyclerView's rows, in order, each followed by "|". */
    public static String rowsText(RecyclerView list) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row is laid out in turn through row(); a row with no holder is null and adds
            // nothing.
            appendTexts(row(list, i), all);
        }
        return all.toString();
    }

    private static void appendTexts(View view, StringBuilder all) {
        if (view instanceof TextView) {
            // An empty TextView still adds a bare "|", so each TextView keeps its own place
            // between the separators.
            all.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), all);
            }
        }
    }

    /** Pauses a screen started by start() (screens with a refresh timer stop it on pause). */
    public static void pause(Activity screen) {
        for (ActivityController<?> controller : STARTED) {
            // Screens are matched by identity, so a screen not built by start() is not paused.
            if (controller.get() == screen) {
                controller.pause();
            }
        }
    }
}
